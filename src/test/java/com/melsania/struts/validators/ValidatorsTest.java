/*
 * Calls the card check and the date rules directly as Struts validator methods, with Fields built
 * in code, a small bean holding both dates and a fake request. The range helper also checks that a
 * failing rule adds one message under the field's key, carrying the rule's message key and the
 * property as its argument.
 */
package com.melsania.struts.validators;

import static org.junit.Assert.*;

import com.melsania.FakeRequest;

import java.util.TimeZone;

import org.apache.commons.validator.Arg;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.ValidatorAction;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.junit.Test;

/** The card and date validators as Struts validator rules. */
public class ValidatorsTest
{
	private final FakeRequest fake = new FakeRequest();

	/**
	 * Exposes the dates as the departDate and returnDate bean properties that the fields and the
	 * rangeDateField var name.
	 */
	public static class Dates
	{
		private final String depart, back;

		Dates(String depart, String back) { this.depart = depart; this.back = back; }

		public String getDepartDate() { return depart; }

		public String getReturnDate() { return back; }
	}

	/**
	 * Every field gets the yyyy-MM-dd format, and vars come as name, value pairs, so an odd count
	 * throws ArrayIndexOutOfBoundsException. Because the Arg is not a resource key, the property
	 * name itself becomes the message argument.
	 */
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

	/** Runs the multiple-date-range rule; checks that a failure added exactly one message, with the rule's key. */
	private boolean range(Dates dates, Field field)
	{
		ValidatorAction va = new ValidatorAction();
		va.setName("MultipleDateRange");
		va.setMsg("errors.MultipleDateRange");
		ActionMessages errors = new ActionMessages();
		boolean valid = DateValidator.validateMultipleDateRange(dates, va, field, errors, fake.request());
		assertEquals(valid ? 0 : 1, errors.size());
		if(!valid)
		{
			ActionMessage message = (ActionMessage) errors.get(field.getKey()).next();
			assertEquals("errors.MultipleDateRange", message.getKey());
			assertEquals(field.getProperty(), message.getValues()[0]);
		}
		return valid;
	}

	@Test
	public void luhnCheckRefusesShortNonDigitAndZeroNumbers()
	{
		// Each number would pass the Luhn sum alone, the second once its spaces are dropped, so
		// the rejections come from the length, the spaces and the all-zero rule.
		assertFalse(CreditCardValidator.validate("0000000018"));
		assertFalse(CreditCardValidator.validate("4111 1111 1111 1111"));
		assertFalse(CreditCardValidator.validate("0000000000000000"));
	}

	@Test
	public void malformedDateIsLeftToTheFormatRule() throws Exception
	{
		ActionMessages none = new ActionMessages();
		// A date that does not parse fails the rule but adds no error, leaving the format rule to
		// report it.
		assertFalse(DateValidator.validateFutureDate(new Dates("soon", null), new ValidatorAction(), field("departDate"), none, fake.request()));
		assertTrue(none.isEmpty());
	}

	@Test
	public void multipleDateRangeMaximumAndNoLimits() throws Exception
	{
		Field trip = field("departDate", "rangeDateField", "returnDate", "minRangeDays", "2", "maxRangeDays", "30");
		// The first pair is 30 days apart, exactly the maximum, and passes, while the second is 31
		// days apart and fails.
		assertTrue(range(new Dates("2030-07-01", "2030-07-31"), trip));
		assertFalse(range(new Dates("2030-07-01", "2030-08-01"), trip));
		assertTrue(range(new Dates("2030-07-05", "2030-07-01"), field("departDate", "rangeDateField", "returnDate")));
		// a return date that is not set leaves the rule to the others
		assertTrue(range(new Dates("2030-07-01", null), trip));
	}

	@Test
	public void multipleDateRangeCountsWholeDaysOverAClockChange() throws Exception
	{
		// The default zone is global to the JVM, so the finally block restores it for later tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Dublin"));
		try
		{
			// the clocks go forward on 31 March 2030
			assertTrue(range(new Dates("2030-03-30", "2030-04-01"), field("departDate", "rangeDateField", "returnDate", "minRangeDays", "2")));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}
}
