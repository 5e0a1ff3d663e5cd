/*
 * Immutable set of string parameters for a customer input request, assembled with a nested
 * builder. The builder takes the request ID, name and input type up front, and the other six
 * values through chained add methods. build copies the builder's current values into a new
 * instance, so later builder changes do not reach it.
 */
package valrorel.eft.cayan;

public class GetCustomerInputRequestParameters {
  private final String requestID;
  private final String name;
  private final String inputType;
  private final String isMasked;
  private final String label;
  private final String optional;
  private final String maxLength;
  private final String format;
  private final String guidance;

  /**
   * Private, so instances come only from Builder.build; each field takes the builder's reference
   * as it stands at that moment.
   */
  private GetCustomerInputRequestParameters(Builder builder) {
    requestID = builder.requestID;
    name = builder.name;
    inputType = builder.inputType;
    isMasked = builder.isMasked;
    label = builder.label;
    optional = builder.optional;
    maxLength = builder.maxLength;
    format = builder.format;
    guidance = builder.guidance;
  }

  public String getRequestID() {
    return requestID;
  }

  public String getName() {
    return name;
  }

  public String getInputType() {
    return inputType;
  }

  public String getIsMasked() {
    return isMasked;
  }

  public String getLabel() {
    return label;
  }

  public String getOptional() {
    return optional;
  }

  public String getMaxLength() {
    return maxLength;
  }

  public String getFormat() {
    return format;
  }

  public String getGuidance() {
    return guidance;
  }

  /**
   * Unset optional values stay null in the built object; nothing is parsed or validated here, so
   * maxLength and the flags remain strings.
   */
  public static class Builder {
    // Required parameters
    private final String requestID;
    private final String name;
    private final String inputType;

    // Optional parameters
    private String isMasked;
    private String label;
    private String optional;
    private String maxLength;
    private String format;
    private String guidance;

    public Builder(String argRequestID, String argName, String argInputType) {
      requestID = argRequestID;
      name = argName;
      inputType = argInputType;
    }

    /**
     * Can be called more than once, and each call yields a separate snapshot; for example build,
     * then addLabelParameter("PIN"), then build again gives two objects that differ only in label.
     */
    public GetCustomerInputRequestParameters build() {
      return new GetCustomerInputRequestParameters(this);
    }

    /**
     * Each add method overwrites any earlier value and returns this builder for chaining.
     */
    public Builder addMaskParameter(String argMasked) {
      isMasked = argMasked;
      return this;
    }

    public Builder addLabelParameter(String argLabel) {
      label = argLabel;
      return this;
    }

    public Builder addOptionalParameter(String argOptional) {
      optional = argOptional;
      return this;
    }

    public Builder addMaxLengthParameter(String argMaxLength) {
      maxLength = argMaxLength;
      return this;
    }

    public Builder addFormatParameter(String argFormat) {
      format = argFormat;
      return this;
    }

    public Builder addGuidanceParameter(String argGuidance) {
      guidance = argGuidance;
      return this;
    }
  }
}
