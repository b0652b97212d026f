/*
 * A form base that sets the request character encoding from the mapping's parameter before the
 * usual Struts reset. It must run before request parameters are read, since the encoding only
 * affects later parsing. An encoding that cannot be applied is logged, and utf-8 is tried instead.
 */
package com.melsania.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class XMLForm extends DynaValidatorForm {

    private static Logger cat = Logger.getLogger(XMLForm.class);
    private static boolean debug = cat.isDebugEnabled();

    public void reset(ActionMapping mapping, HttpServletRequest request) {

        String encoding = mapping.getParameter();

        try {
            // A missing, empty or literal "null" parameter selects utf-8; for example, parameter
            // "ISO-8859-1" is applied as given.
            if (encoding == null || encoding.length() == 0 || encoding.equals("null")) {
                request.setCharacterEncoding("utf-8");

                if (debug) {
                    cat.debug("Form encoding set to utf-8");
                }
            }
            else {
                request.setCharacterEncoding(encoding);

                if (debug) {
                    cat.debug("Form encoding set to " + encoding);
                }
            }
        }
        catch (Throwable t) {
            cat.error("Illegal encoding " + encoding + "used for XML form.");

            try {
                request.setCharacterEncoding("utf-8");
            }
            catch (Throwable t2) {
            }
        }

        // A form made only to apply the encoding (see XMLAction) has no DynaClass to reset.
        if (getDynaClass() != null) {
            super.reset(mapping, request);
        }
    }

}
