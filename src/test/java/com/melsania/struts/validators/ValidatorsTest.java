package com.melsania.struts.validators;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;

import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.validator.Arg;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.ValidatorAction;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.Test;

/** The card and date validators as Struts validator rules (J12). */
public class ValidatorsTest
{
	private final FakeRequest fake = new FakeRequest();

	public static class Dates
	{
		private final String depart, back;

		Dates(String depart, String back) { this.depart = depart; this.back = back; }

		public String getDepartDate() { return depart; }

		public String getReturnDate() { return back; }
	}

	static String day(int fromToday)
	{
		return LocalDate.now().plusDays(fromToday).toString();
	}

	static Field field(String property, String... vars)
	{
		Field field = new Field();
		field.setProperty(property);
		Arg arg = new Arg();
		arg.setKey(property);
		arg.setResource(false);
		field.addArg(arg);
		field.addVar("dateFormat", "yyyy-MM-dd", null);
		for(int i = 0; i < vars.length; i += 2)
			field.addVar(vars[i], vars[i + 1], null);
		return field;
	}

	/** Runs the rule; checks that a failure added exactly one message, with the rule's key. */
	private boolean check(String rule, Object bean, Field field) throws Exception
	{
		ValidatorAction va = new ValidatorAction();
		va.setName(rule);
		va.setMsg("errors." + rule);
		ActionMessages errors = new ActionMessages();
		Class<?> type = rule.equals("CreditCard") ? CreditCardValidator.class : DateValidator.class;
		boolean valid = (Boolean) type.getMethod("validate" + rule, Object.class, ValidatorAction.class, Field.class,
			ActionMessages.class, HttpServletRequest.class).invoke(null, bean, va, field, errors, fake.request());
		assertEquals(valid ? 0 : 1, errors.size());
		if(!valid)
		{
			ActionMessage message = (ActionMessage) errors.get(field.getKey()).next();
			assertEquals("errors." + rule, message.getKey());
			assertEquals(field.getProperty(), message.getValues()[0]);
		}
		return valid;
	}

	@Test
	public void luhnCheck()
	{
		assertTrue(CreditCardValidator.validate("4111111111111111"));
		assertTrue(CreditCardValidator.validate("00000000018"));
		assertFalse(CreditCardValidator.validate("4111111111111112"));
		assertFalse(CreditCardValidator.validate("0000000018"));
		assertFalse(CreditCardValidator.validate("4111 1111 1111 1111"));
		assertFalse(CreditCardValidator.validate("0000000000000000"));
	}

	@Test
	public void cardRuleReadsTheProperty() throws Exception
	{
		DynaBean card = new BasicDynaBean(new BasicDynaClass("card", null, new DynaProperty[]{new DynaProperty("cardNumber", String.class)}));
		card.set("cardNumber", "4111111111111111");
		assertTrue(check("CreditCard", card, field("cardNumber")));
		card.set("cardNumber", "4111111111111112");
		assertFalse(check("CreditCard", card, field("cardNumber")));
		assertFalse(check("CreditCard", "", field("cardNumber")));
	}

	@Test
	public void dateFormatIsStrict() throws Exception
	{
		assertTrue(check("DateFormat", "2030-02-28", field("departDate")));
		assertFalse(check("DateFormat", "2030-02-31", field("departDate")));
	}

	@Test
	public void futureAndPastDates() throws Exception
	{
		Field depart = field("departDate");
		assertTrue(check("FutureDate", new Dates(day(1), null), depart));
		assertFalse(check("FutureDate", new Dates(day(0), null), depart));
		assertTrue(check("PastDate", new Dates(day(0), null), depart));
		assertFalse(check("PastDate", new Dates(day(1), null), depart));
		// a malformed date is left to the format rule: no message
		ActionMessages none = new ActionMessages();
		assertFalse(DateValidator.validateFutureDate(new Dates("soon", null), new ValidatorAction(), depart, none, fake.request()));
		assertTrue(none.isEmpty());
	}

	@Test
	public void leadTimeAndRange() throws Exception
	{
		Field lead = field("departDate", "dateLeadTime", "2");
		assertFalse(check("DateLeadTime", day(2), lead));
		assertTrue(check("DateLeadTime", day(3), lead));
		Field range = field("departDate", "dateRange", "30");
		assertTrue(check("DateRange", day(29), range));
		assertFalse(check("DateRange", day(31), range));
	}

	@Test
	public void departureBeforeReturn() throws Exception
	{
		Field order = field("departDate", "afterDateField", "returnDate");
		assertTrue(check("DateOrder", new Dates("2030-07-01", "2030-07-02"), order));
		assertFalse(check("DateOrder", new Dates("2030-07-02", "2030-07-02"), order));
	}

	@Test
	public void multipleDateRangeMinAndMax() throws Exception
	{
		Field trip = field("departDate", "rangeDateField", "returnDate", "minRangeDays", "2", "maxRangeDays", "30");
		assertTrue(check("MultipleDateRange", new Dates("2030-07-01", "2030-07-03"), trip));
		assertTrue(check("MultipleDateRange", new Dates("2030-07-01", "2030-07-31"), trip));
		assertFalse(check("MultipleDateRange", new Dates("2030-07-01", "2030-07-02"), trip));
		assertFalse(check("MultipleDateRange", new Dates("2030-07-01", "2030-08-01"), trip));
		assertTrue(check("MultipleDateRange", new Dates("2030-07-05", "2030-07-01"), field("departDate", "rangeDateField", "returnDate")));
	}
}
