package com.melsania.struts.validators;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.util.ValidatorUtils;

/**
 * Helpers shared by the validators.
 */
public class ValidatorHelper {

  /**
   * The field's value: the bean itself when it is a String, else the bean's property that the
   * field names.
   */
  public static String evaluateBean(Object bean, Field field) {
    if (bean instanceof String) return (String) bean;
    return ValidatorUtils.getValueAsString(bean, field.getProperty());
  }
}
