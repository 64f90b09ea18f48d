/*
 * Serializable holder with public fields for one meeting's begin and end times (both default to
 * 0), subject, password, share link and share message.
 */
package com.alibaba.alimeeting.uisdk;

import java.io.Serializable;

public class AMUIMeetingDetail implements Serializable {
    public long beginDate = 0;
    public long endDate = 0;
    public String subject;
    public String password;
    public String shareLink;
    public String shareMessage;
}
