package de.lorvanix.eatclub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.lorvanix.eatclub";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.16";
  public static final String SKU_SUB_MONTHLY = "pit_eatclub_subscription_1month";
  public static final String SKU_SUB_YEARLY = "pit_eatclub_subscription_1year";
  public static final boolean HAS_SUBSCRIPTION_VIEW = true;
  // DER-encoded billing public key
  public static final Byte[] PAYMENT_DATA = new Byte[]{/* YOUR_PUBLIC_KEY_BYTES */};
}
