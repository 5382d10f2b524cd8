/*
 * Multiplies doubles through BigDecimals built from each value's Double.toString text. The product
 * is therefore formed from the printed decimals and rounded back to double only once.
 */
package com.dalrivik.oil.util;

import java.math.BigDecimal;

/**
 * 精确的浮点运算。
 */
public class MathUtil {

    /**
     * 精确乘法，例如 mul(0.35, 10) == 3.5。
     */
    public static double mul(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }
}
