// Stand-in for the Tapjoy SDK's featured app data.
package com.tapjoy;

public class TapjoyFeaturedAppObject {

	public String fullScreenAdURL;
}
