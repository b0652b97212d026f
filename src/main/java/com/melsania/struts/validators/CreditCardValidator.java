/*
 * Validates a Struts form field as a card number. validateCreditCard reads the field's value from
 * the bean and fails it when the value is empty or when validate rejects it, adding the configured
 * message under the field's key. validate is a standalone Luhn check that needs no request
 * objects.
 */
package com.melsania.struts.validators;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.ValidatorAction;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;

public class CreditCardValidator {
  private static final Logger cat = Logger.getLogger(CreditCardValidator.class);

  public static boolean validateCreditCard(Object bean, ValidatorAction va, Field field,
   ActionMessages errors, HttpServletRequest request) {
    cat.debug("validateCreditCard bean"+bean+" field "+field);
    
    boolean result=true;
    String ccNumber = ValidatorHelper.evaluateBean(bean, field);
    if (ccNumber==null || ccNumber.length()==0 || !validate(ccNumber)) {
      result=false;
    }

    if (!result) {
      errors.add(field.getKey(), Resources.getActionMessage(request, va, field));
    }

    cat.debug("validateCreditCard returning"+result);
    
    return result;
  }
        
  public static boolean validate(String ccNumber) {
      // Luhn checksum over the number left-padded with zeros to 20 digits
      int sum = 0;
      
      try {
        if (ccNumber==null || ccNumber.length() < 11) return(false);
        while (ccNumber.length() < 20) ccNumber = '0' + ccNumber;
      
        for (int i = 19; i >= 0; i--) {
          int digit = Integer.parseInt(ccNumber.substring(i, i+1));
          // After padding, index 19 holds the last digit, so even indices are every second digit
          // counting left from it. A doubled 8 gives 16, which the next line folds to 1+6=7.
          if (i % 2 == 0) digit *= 2;
          digit = (digit / 10) + (digit % 10);
          sum += digit;
        }
        // The nonzero test rejects an all-zero number, whose sum would otherwise pass the modulo
        // check.
        return (sum != 0) && (sum % 10 == 0);
      }
      catch (Throwable t) {
        return(false);
      }
  }

}
