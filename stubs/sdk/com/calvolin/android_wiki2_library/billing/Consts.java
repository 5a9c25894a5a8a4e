// Stand-in for the Market in-app billing constants.
package com.calvolin.android_wiki2_library.billing;

public class Consts {

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }

	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }
}
