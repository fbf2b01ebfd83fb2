/*
 * Static helpers that parse and format dates, test and convert strings, hex-encode bytes and turn
 * traffic byte counts into display text. FlowString scales a byte count into a value and unit
 * pair. formatLockScreenFlowContent fills a template from getLockScreenContentFromat with two
 * FlowStrings and colours the text after the markers "消耗" and "节省". The two static
 * SimpleDateFormat fields are shared by toDate, formatDate, formatDateTime and compareDate. The
 * conversion helpers catch parse failures and return a default.
 */
package com.dalvolin.husubao.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class StringUtils {

	/**
	 * Chooses a unit by size: under 1000 bytes it is whole bytes with unit "B", otherwise K, M or
	 * G with binary divisors. For example, 1500 bytes with floatLength 1 gives 1500/1024 = 1.46,
	 * shown as "1.5" with unit "K". Zero or negative input gives "0" with unit "K".
	 */
	public static class FlowString {

		public final String value;
		public final String unit;

		public FlowString(long byteAmount, int floatLength) {
			if (byteAmount <= 0) {
				value = "0";
				unit = "K";
				return;
			}
			if (byteAmount < 1000) {
				value = String.format("%d", byteAmount);
				unit = "B";
			} else {
				final float divide;
				// The switch points are 1000 of the next unit (1024000 and 1048576000 bytes), so
				// 1000K and above is already shown in M, for example 1024000 bytes gives 0.977M.
				if (byteAmount < 1024000L) {
					divide = 1024.0F;
					unit = "K";
				} else if (byteAmount < 1048576000L) {
					divide = 1048576.0F;
					unit = "M";
				} else {
					divide = 1073741824.0F;
					unit = "G";
				}
				float flow = (float) byteAmount / divide;
				if (floatLength <= 0) {
					value = String.format("%d", Math.round(flow));
				} else {
					// Builds a pattern such as "%.1f" for floatLength 1, then formats the value
					// with it.
					String formatKey = String.format("%%.%df", floatLength);
					value = String.format(formatKey, flow);
				}
			}
		}
	}

	private final static SimpleDateFormat dateFormater_DateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final static SimpleDateFormat dateFormater_Date = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * 将字符串转位日期类型
	 * @param sdate
	 * @return
	 */
    public static Date toDate(String sdate) {
    	Date date = null;
    	try {
			date = dateFormater_DateTime.parse(sdate);
		} catch (ParseException e) {
			try {
				date = dateFormater_Date.parse(sdate);
			} catch (ParseException e1) {
			}
		}
		return date;
    }
    /**
	 * 将日期格式化为 yyyy-MM-dd
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		return dateFormater_Date.format(date);
	}
	public static String formatDateTime(Date date) {
		return dateFormater_DateTime.format(date);
	}
	
	/**
     * 判断给定字符串是否空白串。
     * 空白串是指由空格、制表符、回车符、换行符组成的字符串
     * 若输入字符串为null或空字符串，返回true
     *
     * @param input
     * @return boolean
     */
	public static boolean isEmpty(String input) {
		// Only space, tab, CR and LF count as blank, so any other whitespace character makes the
		// result false.
		if (input == null || "".equals(input))
			return true;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 如果String为空，返回默认值
	 */
	public static CharSequence replaceIfNull(CharSequence strValue,
			CharSequence defaultStr) {
		return strValue != null ? strValue : defaultStr;
	}
	
	/**
	 * 如果String为空，返回默认值
	 */
	public static CharSequence replaceIfNull(CharSequence strValue) {
		return strValue != null ? strValue : "";
	}
	
    /**
     * 对源字符串进行截取。
     *
     * @param input String 源字符串
     * @param maxLen 最大长度，ASCII字符算1个长度单位，其它字符算2个长度单位
     * @return 未超过maxLen时返回原串，否则截取后追加"..."
     */
	public static String ellipsize(String input, int maxLen) {
		if (null == input || 0 >= maxLen) {
			return "";
		}

		if (input.length() == 0) {
			return input;
		}

		String ret = input;

		int len = 0;
		for (int i = 0; i < ret.length(); i++) {
			char c = ret.charAt(i);
			if (c < 128) {
				len += 1;
			} else {
				len += 2;
			}

			if (len > maxLen) {
				ret = ret.substring(0, i) + "...";
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Uses a's equals, so a String and a StringBuilder holding the same text are not equal.
	 */
	public static boolean isStringEqual(CharSequence a, CharSequence b) {
		if (a == b)
			return true;

		if (a == null || b == null)
			return false;

		return a.equals(b);
	}

	/**
	 * Unlike isStringEqual, null and "" count as the same here.
	 */
	public static boolean isStringSame(String a, String b) {
		if (a == b)
			return true;

		boolean isNullA = TextUtils.isEmpty(a);
		boolean isNullB = TextUtils.isEmpty(b);

		if (isNullA || isNullB)
			return isNullA && isNullB;

		return a.equals(b);
	}

	/**
	 * 比较两个字符串的大小
	 * @param a 字符串1，可以为null
	 * @param b 字符串2，可以为null
	 * @return 如果a==b，返回0；如果a和b中的一个为null，返回另外一个表示大；
	 * 否则按ASCII码比较大小（相当于compareTo）
	 */
	public static int compare(String a, String b) {
		// Null sorts before any non-null string, and two nulls compare as 0.
		return a == b ? 0 : (a == null ? -1 : (b == null ? 1 : a.compareTo(b)));
	}
	
	  /**
     * 字符串转整数
     *
     * @param str
     * @param defValue
     * @return
     */
    public static int toInt(String str, int defValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
        }
        return defValue;
    }

    /**
     * 对象转整
     * @param obj
     * @return 转换异常返回 0
     */
    public static int toInt(Object obj) {
        if (obj == null)
            return 0;
        // Relies on toString, so a Double 3.0 becomes "3.0", fails parseInt and returns 0.
        return toInt(obj.toString(), 0);
    }

    /**
     * 字符串转long
     *
     * @param obj
     * @return 转换异常返回 0
     */
    public static long toLong(String obj) {
        try {
            return Long.parseLong(obj);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 字符串转布尔
     *
     * @param b
     * @return 转换异常返回 false
     */
    public static boolean toBool(String b) {
        try {
            // Returns true only for "true" in any letter case, and null gives false.
            return Boolean.parseBoolean(b);
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
	 * byte[] -> hex string
	 */
	public static String toHexString(byte[] bytes) {
		if ((bytes == null) || (bytes.length == 0)) {
			return "";
		}

		// Each byte becomes two lowercase hex digits, so the capacity is twice the byte count.
		StringBuilder buffer = new StringBuilder(bytes.length << 1);
		for (byte b : bytes) {
			// Masking with 0xFF treats the byte as unsigned, so -1 gives "ff". A leading zero is
			// added for values below 0x10, so 0x0A gives "0a".
			if ((b & 0xFF) < 0x10) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(b & 0xFF));
		}
		return buffer.toString();
	}
	
	public static boolean isNumber(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isLetter(char c) {
		return isCapital(c) || isLowercase(c);
	}

	public static boolean isCapital(char c) {
		return c >= 'A' && c <= 'Z';
	}

	public static boolean isLowercase(char c) {
		return c >= 'a' && c <= 'z';
	}
	
	public static Date getRangeDate(int day,Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Negative day moves backwards, and Calendar carries the change across month and year
		// ends.
		c.add(Calendar.DATE, day);
		return c.getTime();
	}
	/**
	 * 前一个时间在后一个时间之前
	 * @param before
	 * @param after
	 * @return
	 */
	public static boolean compareDate(String before,String after){
		Date d1 = StringUtils.toDate(before);
		Date d2 = StringUtils.toDate(after);
		boolean isBefore = false;
		// Either string failing to parse, or equal times, gives false.
		if(d1 != null && d2 != null){
			isBefore = d1.before(d2);
		}
		return isBefore;
	}
	
	/**
	 * Only ASCII digits pass, so signs, decimal points, null and "" all return false.
	 */
	public static boolean isNumber(String str){
	       if (!TextUtils.isEmpty(str)) {
            final int count = str.length();
            for (int i = 0; i < count; ++i) {
                if (!isNumber(str.charAt(i))) {
                    return false;
                }
            }
            return true;
	       }
	       return false ;
	}
	
    public static Map<String, Object> parseSms(String smsBody, Context context) {
        return null;
    }
    
    
    /**  
     * 保留精度
     * @param value 数值
     * @param precision 精度
     */
    public static float formatFloat(float value, int precision) {
         // The float is widened to its exact binary value before half-up rounding. For example,
         // 0.125F is exact in binary and rounds to 0.13 at precision 2.
         BigDecimal bd = new BigDecimal(value);
         bd = bd.setScale(precision,BigDecimal.ROUND_HALF_UP);
         return bd.floatValue();
	}
    
    /**
     * Uses the same thresholds as getTrafficUnit, so the two together give a number and unit. For
     * example, 1536 bytes gives 1.5 with unit "K".
     */
    public static float formatTrafficChar(long flow) {
        final float f;
        if (flow < 1048576L) {
            f = (float) (flow / 1024.0);
        } else if (flow < 1073741824L) {
            f = (float) (flow / 1048576.0);
        } else {
            f = (float) (flow / 1073741824.0);
        }
        return f;
    }

	
    public static float formatBigTrafficChar(long flow) {
		 final float f;
        if (flow < 1048576L) {
		
            // Below 1048576 bytes the result is still in units of 1048576: 524288 gives 0.5, and
            // 1024 or less gives 0.
            f = flow > 1024L ? (float) (flow / 1048576.0) : 0 ;
        } else if (flow < 1073741824L) {
            f = (float) (flow / 1048576.0);
        } else {
            f = (float) (flow / 1073741824.0);
        }
        return f;
    }
 
	
    public static String getTrafficUnit(long flow) {
		final String unit;
        if (flow < 1048576L) {
            unit = "K";
        } else if (flow < 1073741824L) {
            unit = "M";
        } else {
            unit = "G" ;
        }
        return unit;
    }
    
        
	/**
	 * 格式化数字
	 * @param input
	 * 			输入数字
	 * 	
	 * @param len
	 * 			保留长度
	 * @return
	 */
	public static String foramtNumber(float input, int len) {
			// Truncates the String.valueOf text rather than rounding it: 3.149F with len 2 gives
			// "3.14", and len 0 gives "3".
			String temp = String.valueOf(input);
			int pos = temp.indexOf(".") ;
			
			if(pos != -1){
				int lastPos ;
				if(len == 0){
					lastPos = pos ;
				}else if(temp.length() < pos + len+1){
					lastPos = temp.length();
				}else{
					lastPos = pos+ len +1 ;
				}
				temp = temp.substring(0, lastPos);
			}
			
		return temp;
	}
	
	/**
	 * 去掉字符串后面多余的".0" , "0"
	 * eg:10.0 去掉后为10 ；1000 去掉后为100
	 */
	public static String removeEndZero(String value) {
		
		// "10.0" becomes "10". Otherwise a single trailing "0" is removed only when the text is
		// longer than 3 chars, so "1000" becomes "100" but "100" stays.
		if(value.endsWith(".0")){
			value = value.substring(0, value.lastIndexOf(".0"));
		}else if (value.endsWith("0") && value.length()>3){
			value = value.substring(0, value.lastIndexOf("0"));
		}
		
		return value;
	}

	/**
	 * 流量折合金额
	 * 每KB折合0.0003元，保留两位小数
	 */
	public static float formatTrafficToMoney(long traffic){
		
		float money = 0;
		
		// Integer division drops the partial KB before pricing. For example, 10240 bytes gives 10
		// KB, then 0.003, which rounds to 0.0 at two places.
		traffic = traffic/1024L;
		
		money = traffic * 0.0003F ;
		
		return formatFloat(money,2);
	}

	/**
	 * 锁屏内容格式化
	 * @param mobileSave 节省流量
	 * @param mobileConsume 流量消耗
	 * @param content 需要填充的内容
	 * @param isShowSave 是否显示节省
	 * @return 格式化好的字符串
	 */
	public static SpannableStringBuilder formatLockScreenFlowContent(
			long mobileSave, long mobileConsume, String content,
			boolean isShowSave) {
		
		FlowString consumeStr = new FlowString(mobileConsume,1);
	
		FlowString saveStr = new FlowString(mobileSave ,1);
		
		String formatedContent = null ;
		
		if(isShowSave){
			// content needs four %s slots when isShowSave is true and two otherwise, in the order
			// consume value, consume unit, save value, save unit.
			formatedContent = String.format(content, consumeStr.value,consumeStr.unit,saveStr.value,saveStr.unit);
		}else{
			formatedContent = String.format(content, consumeStr.value,consumeStr.unit);
		}
		
		SpannableStringBuilder stylesBuilder = new SpannableStringBuilder(formatedContent);
		
		// The coloured range assumes the consume value and unit come right after "消耗", and its
		// length is taken from the FlowString parts.
		int startPoint = formatedContent.indexOf("消耗") + "消耗".length() ;
		
		int consumeNumberEnd = startPoint + consumeStr.value.length() ;
		
		int consumeUnitEnd = consumeNumberEnd + consumeStr.unit.length() ;
		
		stylesBuilder.setSpan(new ForegroundColorSpan(Color.rgb(13, 188, 137)), startPoint, consumeUnitEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		int savePos = formatedContent.indexOf("节省");
		// The save text is coloured only when "节省" appears in the formatted text.
		if(savePos >= 0){
			int startSavePoint = savePos + "节省".length() ;
			
			int savedNumberEnd = startSavePoint + saveStr.value.length() ;
			
			int savedUnitEnd = savedNumberEnd + saveStr.unit.length() ;
			
			stylesBuilder.setSpan(new ForegroundColorSpan(Color.rgb(4,194,193)), startSavePoint, savedUnitEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return  stylesBuilder;
	}

	public static String getLockScreenContentFromat(boolean isShow) {
		
		if(isShow){
			// These templates match the argument order used by formatLockScreenFlowContent.
			return "消耗%s%s,节省%s%s";
		}
		
		return "消耗%s%s";
		
	}

	/**
	 * 消耗速度格式化
	 */
	public static String formatConsumeTraffic(long consumeSpeed) {
		
		String consumeSpeedStr ;
		
		if(consumeSpeed <= 0){
			consumeSpeedStr = "- - -";
		}else{
			
			// Uses a divisor of 1000, not 1024. For example, 5500 gives 5.5, shown as "5.5K/s".
			Float SpeedF = consumeSpeed / 1000.0F;

			String unit = "K/s";

			String str;

			// Speeds below 0.1K/s are shown as "0.1", and from 10 up to 999 only the whole part is
			// kept, so 250000 gives "250K/s".
			if (SpeedF < 0.1) {
				str = "0.1";
			} else if (SpeedF.intValue() < 10) { // 0.1-10
				// 保留一位小数
				str = StringUtils.foramtNumber(SpeedF,
						1);
			} else if (SpeedF.intValue() < 1000) {
				str = String.valueOf(SpeedF.intValue());
			} else {
				// At 1000K/s and above the value is shown in M/s: 3456000 gives 3.456, truncated
				// to "3.45M/s". From 10M/s up only the whole number is kept.
				SpeedF = SpeedF / 1000.0F;
				if (SpeedF < 10.0F) {

					str = foramtNumber(SpeedF,
							2);
				} else {
					str = String.valueOf(SpeedF.intValue());
				}
				unit = "M/s";
			}
			
			consumeSpeedStr = str + unit;
		}
		
		return consumeSpeedStr;
	}
	
	
	
}
