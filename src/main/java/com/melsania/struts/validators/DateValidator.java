/*
 * Provides static Struts validator methods that parse a form field as a date and check it.
 * getPrimaryDate parses the field's value strictly with the field's dateFormat var.
 * getSecondaryDate reads another bean property named by a var. Each check then compares the parsed
 * date against the current moment, against the current moment shifted by a day count, or against
 * the other date. On a failed comparison the field's configured message is added under its key and
 * false is returned.
 */
package com.melsania.struts.validators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.ValidatorAction;
import org.apache.commons.validator.util.ValidatorUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;

public class DateValidator {
  // String constants for the properties set as vars on the validator action
  public static String DATE_FORMAT = "dateFormat";
  public static String SECOND_DATE_FORMAT = "secondDateFormat";
  public static String AFTER_DATE_FIELD = "afterDateField";
  public static String RANGE_DATE_FIELD = "rangeDateField";
  public static String MIN_RANGE_DAYS = "minRangeDays";
  public static String MAX_RANGE_DAYS = "maxRangeDays";
  public static String DATE_LEAD_TIME = "dateLeadTime";
  public static String DATE_RANGE = "dateRange";
  
  /**
   * This is 86,400,000 milliseconds, which fits in int arithmetic before it is widened to long.
   */
  private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

  private static final Logger cat = Logger.getLogger(DateValidator.class);
  
  /**
   * Constructor for DateValidator.
   */
  public DateValidator() {
    super();
  }

  public static boolean validateDateFormat(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateDateFormat bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    
    boolean valid = true;

    // A value that is missing or doesn't match dateFormat comes back null, and that is the only
    // failure this check reports.
    if (da==null) {
      errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
      valid=false;
    }

    cat.debug("validateDateFormat returning"+valid);
    
    return valid;
  }

  public static boolean validateFutureDate(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateDateFormat bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    
    // The result starts false, so an unparseable date fails without adding a message of its own. A
    // message is added only when a parsed date is not strictly after the current moment.
    boolean valid = false;

    if (da!=null) {
      Date now = new Date();

      cat.debug("Evaluating if date "+da+" is after "+now);

      if (da.after(now)) {
        valid = true;
      }
      else {
        errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
      }
    }
    
    cat.debug("validateFutureDate Returning "+valid);

    return valid;
  }
  
  public static boolean validatePastDate(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validatePastDate bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    
    boolean valid = false;

    if (da!=null) {
      Date now = new Date();

      cat.debug("Evaluating if date "+da+" is before "+now);

      if (da.before(now)) {
        valid = true;
      }
      else {
        errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
      }
    }
    
    cat.debug("validatePastDate Returning "+valid);

    return valid;
  }

  /**
   * Validate if a date is after (leadTime) days from now. Leadtime is read from the 
   * field's "dateLeadTime" property. 
   */
  public static boolean validateDateLeadTime(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateDateLeadTime bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    
    boolean valid = false;

    if (da!=null) {
      try {
        Calendar theDate = Calendar.getInstance();
        theDate.setTime(da);
        // now keeps the current time of day. With a date-only format and a lead time of 3 at
        // 10:00, the comparison is against 10:00 three days on. A date three days ahead parses to
        // midnight and fails, so the earliest day that passes is four days ahead.
        Calendar now = Calendar.getInstance();

        // A missing or non-numeric dateLeadTime makes parseInt throw. The catch below logs it, and
        // the method returns false with no message added.
        int leadTime = (Integer.parseInt(field.getVarValue(DATE_LEAD_TIME)));
        
        cat.debug("leadTime is "+leadTime);

        now.add(Calendar.DATE, leadTime);

        cat.debug("Evaluating if date "+theDate.getTimeInMillis()+
          " is after leadtime "+now.getTimeInMillis());

        if (theDate.after(now)) {
          valid = true;
        }
        else {
          errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
        }
      }
      catch (Exception e) {
        cat.error("Error validating date lead time", e);
          
      }
      
    }
    
    cat.debug("validateDateLeadTime Returning "+valid);

    return valid;
  }
        
  /**
   * Validate if a date is before (dateRange) days from now. Range is read from the 
   * field's "dateRange" property. 
   */
  public static boolean validateDateRange(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateDateRange bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    
    boolean valid = false;

    if (da!=null) {
      try {
        Calendar theDate = Calendar.getInstance();
        theDate.setTime(da);
        Calendar maxDate = Calendar.getInstance();

        // With dateRange 30, the date must fall strictly before this moment thirty days on. A
        // missing or non-numeric var is caught below, and the method returns false without a
        // message.
        int range = (Integer.parseInt(field.getVarValue(DATE_RANGE)));
        
        maxDate.add(Calendar.DATE, range);

        cat.debug("Evaluating if date "+theDate+
          " is before date range "+maxDate);

        if (theDate.before(maxDate)) {
          valid = true;
        }
        else {
          errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
        }
      }
      catch (Exception e) {
        cat.error("Error validating date range", e);
          
      }
      
    }
    
    cat.debug("validateDateRange Returning "+valid);

    return valid;
  }
        
  public static boolean validateDateOrder(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateDateOrder bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    Date db = getSecondaryDate(bean, field, AFTER_DATE_FIELD);

    boolean valid = false;
    
    if (da!=null && db!=null) {
      // The comparison is strictly before, so equal dates fail. If either date did not parse, the
      // result is false with no message.
      if (da.before(db)) {
        valid = true;
      }
      else {
        errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
      }
    }

    cat.debug("validateDateOrder Returning "+valid);
    
    return valid;
  }

  public static boolean validateMultipleDateRange(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateMultipleDateRange bean"+bean+" field "+field);

    Date da = getPrimaryDate(bean, field);
    Date db = getSecondaryDate(bean, field, RANGE_DATE_FIELD);

    boolean valid = true;
    
    cat.debug("validateMultipleDateRange primary date "+da+" secondary date "+db);

    // Note: If either one of the fields is invalid, we return true 
    if (da!=null && db!=null) {
      // The difference is positive when the secondary date is later and negative when it is
      // earlier. For dates ten days apart it is 10, so minRangeDays 14 fails, and maxRangeDays 7
      // would also fail.
      int numDaysDiff = calculateDaysDifference(da, db);

      cat.debug("Number of days difference: "+numDaysDiff);

      if ( (field.getVarValue(MIN_RANGE_DAYS) != null) ) {
        int minRangeDays = Integer.parseInt(field.getVarValue(MIN_RANGE_DAYS));

        if (numDaysDiff < minRangeDays) {
          valid = false;
          errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
        }
      }

      // The maximum is checked only when the minimum passed, so each call adds at most one
      // message. Either bound is skipped when its var is absent.
      if ((field.getVarValue(MAX_RANGE_DAYS) != null) && valid) {
        int maxRangeDays = Integer.parseInt(field.getVarValue(MAX_RANGE_DAYS));

        if (numDaysDiff > maxRangeDays) {
          valid = false;
          errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
        }
      }
    }

    cat.debug("validateMultipleDateRange Returning "+valid);
    
    return valid;
  }
    
  private static Date getPrimaryDate(Object bean, Field dateField) {
    String format = dateField.getVarValue(DATE_FORMAT);

    cat.debug("getPrimaryDate format "+format);

    SimpleDateFormat df = new SimpleDateFormat(format);
    // Strict parsing rejects out-of-range parts, such as month 13 or day 31 of a 30-day month,
    // instead of rolling them into the next month or year.
    df.setLenient(false);  /* this is important! */

    String value = ValidatorHelper.evaluateBean(bean, dateField);

    Date d = null;

    try {
      cat.debug("Parsing date value "+value);

      // A property that is not set reads as null, and counts as a value that does not parse.
      d = value == null ? null : df.parse(value);
    }
    catch (ParseException pe) {
      cat.error("Unable to parse  "+value, pe);
    }

    return d;
  }

  /**
   * The var named by secondaryFieldName holds the name of another bean property. That property's
   * string value is read and parsed, and a missing value gives null just as an unparseable one
   * does.
   */
  private static Date getSecondaryDate(Object bean, Field dateField, String secondaryFieldName) {
    // if the field xml has a secondDateFormat var then
    // use that format for the second date, else use the firstDate format
    SimpleDateFormat df = null;

    if (dateField.getVarValue(SECOND_DATE_FORMAT) != null) {
      df = new SimpleDateFormat(dateField.getVarValue(SECOND_DATE_FORMAT));
    }
    else {
      df = new SimpleDateFormat(dateField.getVarValue(DATE_FORMAT));
    }
    // Strict, as for the primary date.
    df.setLenient(false);

    cat.debug("getSecondary date format: "+df);

    cat.debug("Reading secondaryDate field "+secondaryFieldName);

    String depends = dateField.getVarValue(secondaryFieldName);
    String value = ValidatorUtils.getValueAsString(bean, depends);

		cat.debug("dateValue is "+value);

    Date d = null;

    try {
      cat.debug("Parsing secondary date value "+value);

      d = value == null ? null : df.parse(value);
    }
    catch (ParseException pe) {
      cat.error("Unable to parse  "+value, pe);
    }

		return d;
  }
    
  private static int calculateDaysDifference(Date date1, Date date2) {
    cat.debug("Calculating difference between "+date1+" and "+date2);
  
    // Local times are compared, so a daylight-saving change between the dates doesn't shorten a day.
    TimeZone zone = TimeZone.getDefault();
    long date1Time = date1.getTime() + zone.getOffset(date1.getTime());
    long date2Time = date2.getTime() + zone.getOffset(date2.getTime());
    long timeDiff = date2Time - date1Time;

    // Division truncates toward zero, so 36 hours gives 1 and -36 hours gives -1. Across a
    // spring-forward change, two midnights a day apart are 23 hours apart in UTC, which would give
    // 0, while their local difference is 24 hours, giving 1.
    int numDaysDiff = (int) (timeDiff / MILLISECONDS_IN_DAY);
  
    cat.debug("Number of days is "+numDaysDiff);

    return numDaysDiff;
  }
  
}
