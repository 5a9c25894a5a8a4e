// Stand-in for the spreada Chinese converter: hands simplified to traditional conversion to the zhconverter package.
package com.spreada.utils.chinese;

import com.github.nobodxbodon.zhconverter.简繁转换类;

public class ZHConverter {

	public static final int TRADITIONAL = 0;

	private final 简繁转换类 mConverter = 简繁转换类.取实例(简繁转换类.目标.繁体);

	public static ZHConverter getInstance(int converterType) {
		return new ZHConverter();
	}

	public String convert(String in) {
		return mConverter.转换(in);
	}
}
