/*
 * Plain holder for one coupon's name, time, price and image URL, all public mutable fields.
 */
package com.norvaro.pica.ui.mypage.coupon.datamodel;

public class CouponDataItem
{
	public String	name		= null;
	public long		time		= 0;
	public float	price		= (float) 0.0;
	public String	imageUrl	= null;

	public CouponDataItem()
	{}
}
