/*
 * Mutable group record; its strings default to empty except adminNickName, which starts null.
 */
package com.norvaro.pica.util.datamodel;

public class StudentEventGroupAdminItem {
	public int rank = 0;
	public String gid = "";
	public String groupName = "";
	public String adminName = "";
	public int memberCount = 0;
	public String answers = "";
	public int groupPoint = 0;
	public String comment = "";
	public String adminNickName;
}
