// Stand-in for the AdWhirl SDK's configuration manager: settings are ignored.
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long timeout) {
	}
}
