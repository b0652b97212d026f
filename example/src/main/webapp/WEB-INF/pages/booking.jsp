<%@ page contentType="text/html; charset=UTF-8" import="java.util.Collections,java.util.Hashtable,java.util.Map,org.w3c.dom.*,com.melsania.struts.HTTPPost,com.melsania.struts.XMLAction,com.melsania.struts.cms.*,com.melsania.utils.DOMUtilities,com.melsania.xpath.MelsaNiaXPathAPI" %><jsp:useBean id="sessionBean" class="com.melsania.example.ExampleSessionBean" scope="session"/><%
    // the conversation's booking form, with this request's values and errors
    HTTPPost form = sessionBean.getConversation().getXMLForm("Booking");
    form.clearErrors();
    form.processRequest(request);
    // the country code is remembered in a cookie
    Map cookies = Collections.singletonMap("Country", "PassengerCountry");
    form.processCookies(request, cookies);
    if (request.getParameter("Country") != null) {
        form.addCookie(response, cookies, "Country", request.getParameter("Country"));
    }
    // a count of this conversation's pages, shown in every page of it
    String visit = (String) sessionBean.getSessionObject("Visit");
    sessionBean.saveSessionObject("Visit", String.valueOf(visit == null ? 1 : Integer.parseInt(visit) + 1), true);

    // the errors as text items in the page's language, their parameters put in
    String lang = form.getValue("ClientLanguage");
    Document messages = DOMUtilities.newDocument();
    Node list = messages.appendChild(messages.createElement("Messages"));
    NodeList errors = MelsaNiaXPathAPI.selectNodeList(form.getAsDocument(), "/*/Errors/Error");
    for (int i = 0; i < errors.getLength(); i++) {
        String text = LanguageBean.getTextItem(lang, MelsaNiaXPathAPI.selectNodeList(errors.item(i), "."));
        list.appendChild(messages.createElement("Message")).appendChild(messages.createTextNode(text));
    }

    Hashtable params = new Hashtable();
    params.put("Messages", messages);
    params.put("Airports", DataListBean.getDataList("Airports", lang));
    params.put("ForwardType", String.valueOf(request.getAttribute(XMLAction.LAST_FORWARD_TYPE)));
    sessionBean.applyXSLWriter(form.getAsDocument(), "booking.xsl", params, out);
%>
