/*
 * Turns Date values into display strings: fixed-pattern formatting, relative ages such as minutes
 * or days ago, and time left until an expiry. The relative formatters measure the gap in whole
 * seconds against a reference time, clamp future dates to zero and pick the first bucket that
 * matches. The day buckets use subDate, which counts calendar midnights instead of elapsed time.
 */
package com.dalrivik.oil.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p/>
 * 时间日期工具类
 */

public class DatetimeHelper {

    /**
     * 时间格式化。
     *
     * @param date   需要格式化的时间。
     * @param silent 错误时是否抛出异常。
     * @return 返回格式化之后的时间格式。
     */
    public static String formatDate(Date date, boolean silent,
                                    String... dateFormats) {
        // Patterns are tried in order and the first non-empty output wins; with no patterns, or
        // with a null date in silent mode, the result is the empty string.
        String result = "";
        if (date != null) {
            for (String format : dateFormats) {
                try {
                    result = (new SimpleDateFormat(format)).format(date);
                } catch (Exception ex) {
                    // In non-silent mode an invalid pattern stops the loop with a
                    // RuntimeException; in silent mode the next pattern is tried.
                    if (!silent)
                        throw new RuntimeException(ex);
                    ex.printStackTrace();
                }

                if (!TextUtils.isEmpty(result)) {
                    break;
                }
            }

        } else if (!silent) {
            throw new RuntimeException("date is not allowed null");
        }

        return result;
    }

    /**
     * 时间格式化。
     *
     * @param d 需要格式化的时间。
     * @return 返回格式化之后的时间格式。
     */
    public static String formatDateSilent(Date d) {
        String format = "yyyy-MM-dd HH:mm:ss";
        return formatDate(d, true, format);
    }

    /**
     * 抑制异常
     * 按照一定格式格式化Date变成String
     *
     * @param d    需要格式化的时间。
     * @param form 格式
     * @return 返回格式化之后的时间格式。
     */
    public static String formatDateSilentWithFormat(Date d, String form) {
        return formatDate(d, true, form);
    }

    /**
     * 把一个时间格式化为用户易读的样子，诸如几小时前，几天前，几月前，一年前等等。
     *
     * @param d 需要格式化的时间对象
     * @return 返回格式化后的时间字符串
     */
    public static String formatDateToReadable(Date d) {
        return formatDateUsingReadable(d, new Date());
    }

    /**
     * 把一个时间格式化为用户易读的样子，诸如几小时前，几天前，几月前，一年前等等。
     *
     * @param d 需要格式化的时间对象
     * @return 返回格式化后的时间字符串
     */
    public static String formatDateToReadable2(Date d) {
        // Same as above, but through the variant that returns an empty string past three days.
        return formatDateUsingReadable2(d, new Date());
    }


    /**
     * 把一个时间格式化为用户易读的样子，诸如几小时前，几天前，几月前，一年前等等。
     *
     * @param d 需要格式化的时间对象
     * @return 返回格式化后的时间字符串
     */
    public static String formatDateUsingReadable(Date d,
                                                 Date... currentDateArr) {
        String timeStr = "";
        if (d == null) {
            return timeStr;
        }

        Date currentDate = new Date();
        // Only the first extra argument is used; none, or a null one, means now.
        if (currentDateArr != null && currentDateArr.length > 0
                && currentDateArr[0] != null) {
            currentDate = currentDateArr[0];
        }
        long difference = currentDate.getTime() - d.getTime();
        // Future dates are clamped to zero elapsed time.
        if (difference < 0) {
            difference = 0;
        }

        long seconds = difference / 1000;
        long minutes = seconds / 60;
        // mills
        if (seconds < 60) {
            // Zero seconds is shown as 1, so the text never reads 0秒前.
            timeStr = (seconds == 0 ? 1 : seconds) + "秒前";
        }
        // minutes
        else if (seconds < 1 * 60 * 60) {
            // Whole minutes, truncated: 90 seconds gives 1分钟前.
            timeStr = minutes + "分钟前";
        }
        // hours
        else if (seconds < 24 * 60 * 60) {
            // Whole hours, truncated: 5 h 59 min gives 5小时前.
            timeStr = minutes / 60 + "小时前";
        }
        // days
        else if (seconds < 2 * 24 * 60 * 60 && subDate(d, currentDate) == 1) {
            // Example: from 22:00 one day to 08:00 two days later is 34 hours but two midnights,
            // so subDate is 2, this test fails, and the next test yields 前天.
            timeStr = "昨天";
        } else if (seconds < 3 * 24 * 60 * 60 && subDate(d, currentDate) == 2) {
            timeStr = "前天";
        } else if (seconds < 7 * 24 * 60 * 60) {
            // Reached from 48 hours on when three midnights lie between the dates, e.g. 23:00 to
            // 01:00 three days later is 50 hours and gives 3天前, and so on up to 7 days.
            timeStr = subDate(d, currentDate) + "天前";
        }
        // weeks
        else if (seconds < 2 * 7 * 24 * 60 * 60) {
            // Week buckets start at 7 days, so 10 days gives 1周前.
            timeStr = "1周前";
        } else if (seconds < 3 * 7 * 24 * 60 * 60) {
            timeStr = "2周前";
        } else if (seconds < 4 * 7 * 24 * 60 * 60) {
            timeStr = "3周前";
        }
        // months
        else if (seconds < 365 * 24 * 60 * 60) {
            // Months are 30-day blocks; 28 or 29 days give 0, which is kept as 3周前, and 45 days
            // give 1个月前.
            long months = seconds / (30 * 24 * 60 * 60);
            timeStr = months == 0 ? "3周前" : months + "个月前";
        } else if (seconds < 2 * 365 * 24 * 60 * 60) {
            timeStr = "去年";
        } else if (seconds < 3 * 365 * 24 * 60 * 60) {
            timeStr = "前年";
        }
        // years
        else {
            // Years are whole 365-day blocks, so 3.5 years gives 3年前.
            long years = minutes / 60 / 24 / 365;
            timeStr = years + "年前";
        }

        return timeStr;
    }

    /**
     * 把一个时间格式化为用户易读的样子，诸如几小时前，几天前，几月前，一年前等等。
     *
     * @param d 需要格式化的时间对象
     * @return 返回格式化后的时间字符串
     */
    public static String formatDateUsingReadable2(Date d,
                                                  Date... currentDateArr) {
        String timeStr = "";
        if (d == null) {
            return timeStr;
        }

        Date currentDate = new Date();
        if (currentDateArr != null && currentDateArr.length > 0
                && currentDateArr[0] != null) {
            currentDate = currentDateArr[0];
        }
        long difference = currentDate.getTime() - d.getTime();
        if (difference < 0) {
            difference = 0;
        }

        long seconds = difference / 1000;
        long minutes = seconds / 60;
        // mills
        if (seconds > 3 * 24 * 60 * 60) {
            // Anything longer than three days yields an empty string; exactly three days is not
            // caught here and falls to the 天前 branch.
            timeStr = "";
        } else if (seconds < 60) {
            timeStr = (seconds == 0 ? 1 : seconds) + "秒前";
        }
        // minutes
        else if (seconds < 1 * 60 * 60) {
            timeStr = minutes + "分钟前";
        }
        // hours
        else if (seconds < 24 * 60 * 60) {
            timeStr = minutes / 60 + "小时前";
        }
        // days
        else if (seconds < 2 * 24 * 60 * 60 && subDate(d, currentDate) == 1) {
            timeStr = "昨天";
        } else if (seconds < 3 * 24 * 60 * 60 && subDate(d, currentDate) == 2) {
            timeStr = "前天";
        } else if (seconds < 7 * 24 * 60 * 60) {
            timeStr = subDate(d, currentDate) + "天前";
        }
        // weeks
        else if (seconds < 2 * 7 * 24 * 60 * 60) {
            timeStr = "1周前";
        } else if (seconds < 3 * 7 * 24 * 60 * 60) {
            timeStr = "2周前";
        } else if (seconds < 4 * 7 * 24 * 60 * 60) {
            timeStr = "3周前";
        }
        // months
        else if (seconds < 365 * 24 * 60 * 60) {
            long months = seconds / (30 * 24 * 60 * 60);
            timeStr = months + "个月前";
        } else if (seconds < 2 * 365 * 24 * 60 * 60) {
            timeStr = "去年";
        } else if (seconds < 3 * 365 * 24 * 60 * 60) {
            timeStr = "前年";
        }
        // years
        else {
            long years = minutes / 60 / 24 / 365;
            timeStr = years + "年前";
        }

        return timeStr;
    }

    /**
     * 忽略时分秒，只求两个日期间相隔多少天，最少为1天。
     *
     * @param dateFrom 减去的日期或时间
     * @param dateTo   被减去的日期或时间
     * @return 相隔多少天
     */
    private static int subDate(Date dateFrom, Date dateTo) {
        // Both dates are cut to local midnight in the default time zone before subtracting.
        Calendar dateFromCalendar = Calendar.getInstance();
        dateFromCalendar.setTime(dateFrom);
        dateFromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateFromCalendar.set(Calendar.MINUTE, 0);
        dateFromCalendar.set(Calendar.SECOND, 0);
        dateFromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar dateToCalendar = Calendar.getInstance();
        dateToCalendar.setTime(dateTo);
        dateToCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dateToCalendar.set(Calendar.MINUTE, 0);
        dateToCalendar.set(Calendar.SECOND, 0);
        dateToCalendar.set(Calendar.MILLISECOND, 0);

        long dateFromLong = dateFromCalendar.getTimeInMillis();
        long dateToLong = dateToCalendar.getTimeInMillis();

        // Whole days between the two midnights, floored at 1: dates on the same day give 0 and
        // return 1, and 23:00 to 01:00 the next day gives 1.
        return Math.max((int) ((dateToLong - dateFromLong) / (24 * 60 * 60 * 1000)), 1);
    }

    /**
     * 根据过期日期算还剩几天
     *
     * @param endDate 过期时间
     * @return 返回实例，类似：还有4天，还有3月
     */
    public static String leftDate(Date endDate) {
        Date d = new Date();

        String timeStr = null;
        // endDate must be non-null. Zero remaining time does not count as expired and falls into
        // 还有1天.
        long difference = endDate.getTime() - d.getTime();
        if (difference < 0) {
            timeStr = "已过期";
        } else {
            long seconds = difference / 1000;
            long minutes = seconds / 60;

            // days
            if (seconds < 24 * 60 * 60) {
                timeStr = "还有1天";
            }
            // left days
            else if (seconds < 30 * 24 * 60 * 60) {
                // Whole days, truncated: 36 hours left gives 还有1天 and 29.9 days gives 还有29天.
                timeStr = "还有" + seconds / (24 * 60 * 60) + "天";
            }
            // months
            else if (seconds < 365 * 24 * 60 * 60) {
                // 30-day months: 100 days gives 还有3月.
                long months = seconds / (30 * 24 * 60 * 60);
                timeStr = "还有" + months + "月";
            } else {
                long years = minutes / 60 / 24 / 365;
                timeStr = "还有" + years + "年";
            }
        }

        return timeStr;
    }

}
