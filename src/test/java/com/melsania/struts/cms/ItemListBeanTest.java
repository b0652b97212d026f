/*
 * Tests ItemListBean's static HTML and JavaScript writers. Before each test, load writes en.xml
 * with Countries, Cities (with country codes in code2) and Extras, and fr.xml with Countries only,
 * then reloads a bean rooted there. Lookups are static, so each test reads the latest load. Tests
 * cover list boxes, sorted boxes filtered by code2, checkbox lists with line breaks, string
 * values, the item list node and the cascading select script.
 */
package com.melsania.struts.cms;

import static org.junit.Assert.*;

import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** ItemListBean over a temp folder: list boxes, checkboxes, string values, item list node, select script. */
public class ItemListBeanTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void load() throws Exception
	{
		write("en.xml", "<ItemLists><ItemList name=\"Countries\" language=\"en\">"
			+ "<Item code=\"IE\">Ireland</Item><Item code=\"FR\">France</Item></ItemList><ItemList name=\"Cities\" language=\"en\"><Item code=\"DUB\" code2=\"IE\">Dublin</Item>"
			+ "<Item code=\"ORK\" code2=\"IE\">Cork</Item><Item code=\"CDG\" code2=\"FR\">Paris</Item>"
			+ "<Item code=\"NCE\" code2=\"FR\">Nice</Item></ItemList>"
			+ "<ItemList name=\"Extras\" language=\"en\"><Item code=\"MEAL\">Meal</Item><Item code=\"BAG\">Extra bag</Item>"
			+ "<Item code=\"SEAT\">Seat choice</Item></ItemList></ItemLists>");
		write("fr.xml", "<ItemLists><ItemList name=\"Countries\" language=\"fr\">"
			+ "<Item code=\"IE\">Irlande</Item><Item code=\"FR\">France</Item></ItemList></ItemLists>");
		// The bean instance is not kept; the reloaded lists are read afterwards through static
		// calls.
		new ItemListBean() { protected String getRootFolder() { return folder.getRoot().getPath(); } }.reload();
	}

	private void write(String name, String xml) throws Exception
	{
		Files.write(new File(folder.getRoot(), name).toPath(), xml.getBytes("UTF-8"));
	}

	private static String option(String code, String text, boolean selected)
	{
		// Builds one expected option line; the selected marker carries a space on each side and
		// every option ends with a newline.
		return "<option value=\"" + code + "\"" + (selected ? " selected=\"selected\" " : "") + ">" + text + "</option>\n";
	}

	@Test
	public void withoutCode2TheListHasEveryItemOnce()
	{
		String all = ItemListBean.writeListBox("en", "Cities", "");
		// Splitting on "<option" gives one more piece than there are options, so 5 pieces mean 4
		// cities, each listed once.
		assertEquals(4, all.split("<option").length - 1);
		assertTrue(all, !all.contains("code2_"));
	}

	@Test
	public void sortedListBoxOrdersByText()
	{
		// Options are ordered by text (Extra bag, Meal, Seat choice), and SEAT is marked selected.
		assertEquals(option("BAG", "Extra bag", false) + option("MEAL", "Meal", false) + option("SEAT", "Seat choice", true),
			ItemListBean.writeListBoxSorted("en", "Extras", "SEAT"));
		String cities = ItemListBean.writeListBoxSorted("en", "Cities", "");
		assertTrue(cities, cities.indexOf(">Cork<") < cities.indexOf(">Dublin<") && cities.indexOf(">Nice<") < cities.indexOf(">Paris<"));
		assertEquals(4, cities.split("<option").length - 1);
		// Filtered by code2 FR, only Nice and Paris remain, sorted by text, with CDG selected.
		assertEquals(option("NCE", "Nice", false) + option("CDG", "Paris", true),
			ItemListBean.writeListBoxSorted("en", "Cities", null, "CDG", "FR"));
	}

	@Test
	public void checkboxListWithBreakAfterEveryN()
	{
		// %1$s is the code, used for both name and value after the "x_" prefix; %2$s is the
		// checked marker and %3$s the text. The two spaces before name are part of the expected
		// output.
		String box = "<input type=\"checkbox\"  name=\"x_%1$s\" value=\"x_%1$s\"%2$s/> %3$s";
		// The selected value "bag" is lower case yet checks BAG, so the match ignores case. With a
		// count of 2, <br/> follows the second box and none follows the third.
		assertEquals(String.format(box, "MEAL", "", "Meal") + String.format(box, "BAG", " checked=\"checked\" ", "Extra bag") + "<br/>"
			+ String.format(box, "SEAT", "", "Seat choice"),
			ItemListBean.writeCheckboxList("en", "Extras", null, "bag", "", 2, "x_"));
		// Filtered to FR, the boxes keep file order (Paris, Nice), and a <br/> follows the second
		// even though it is the last.
		assertEquals(String.format(box, "CDG", "", "Paris") + String.format(box, "NCE", "", "Nice") + "<br/>",
			ItemListBean.writeCheckboxList("en", "Cities", null, null, "FR", 2, "x_"));
	}

	@Test
	public void stringValuesOfUnknownCodesAndByCode2()
	{
		// An unknown code gives an empty string rather than null.
		assertEquals("", ItemListBean.getStringValue("en", "Countries", "XX"));
		assertEquals("Paris", ItemListBean.getStringValue("en", "Cities", "CDG", "FR"));
		// When a code2 is given it must match as well: CDG belongs to FR, not IE.
		assertEquals("", ItemListBean.getStringValue("en", "Cities", "CDG", "IE"));
	}

	@Test
	public void itemListNodeHasEachItemOnceWithItsCodes()
	{
		Node list = ItemListBean.getItemList("en", "Cities");
		assertEquals(4, MelsaNiaXPathAPI.selectNodeList(list, "Item").getLength());
		Element paris = (Element) MelsaNiaXPathAPI.selectSingleNode(list, "Item[@code='CDG']");
		assertEquals("FR", paris.getAttribute("code2"));
		assertEquals("Paris", paris.getTextContent());
		// Both countries carry a code attribute.
		assertEquals(2, MelsaNiaXPathAPI.selectNodeList(ItemListBean.getItemList("en", "Countries"), "Item[@code]").getLength());
	}

	@Test
	public void dynamicSelectScriptFallsBackToTheDefaultLanguage() throws Exception
	{
		// fr has Countries but no Cities
		String js = ItemListBean.writeDynamicSelectBoxJS("fr", "Cities", "Countries", "NCE");
		// Because fr has no Cities list, the arrays come from the en file: one array per code2,
		// named code2 followed by _Cities.
		assertTrue(js, js.contains("var IE_Cities = new Array(new Option( 'Dublin', 'DUB'), new Option( 'Cork', 'ORK'));"));
		assertTrue(js, js.contains("var FR_Cities = new Array(new Option( 'Paris', 'CDG'), new Option( 'Nice', 'NCE'));"));
		assertTrue(js, js.contains("function filterCitiesByCode2( selectBox1, selectBox2 )"));
		// The selected code NCE appears in the script as the value to match.
		assertTrue(js, js.contains("if( selectBox2.options[x].value == 'NCE' )"));

		// Adds an Italian file with one city whose name contains an apostrophe.
		write("it.xml", "<ItemLists><ItemList name=\"Countries\" language=\"it\"><Item code=\"IT\">Italia</Item></ItemList>"
			+ "<ItemList name=\"Cities\" language=\"it\"><Item code=\"QAQ\" code2=\"IT\">L'Aquila</Item></ItemList></ItemLists>");
		// load rewrites en.xml and fr.xml as well and reloads all three files.
		load();
		js = ItemListBean.writeDynamicSelectBoxJS("it", "Cities", "Countries", "");
		// Inside the single-quoted JavaScript string the apostrophe is escaped with a backslash.
		assertTrue(js, js.contains("var IT_Cities = new Array(new Option( 'L\\'Aquila', 'QAQ'));"));
	}
}
