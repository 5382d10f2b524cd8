// Stand-in for the Umeng feedback SDK's NotificationType: how a reply to feedback is announced.
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
