/*
 * Looks up a named request value, preferring a cookie and falling back to an HTTP header.
 * getSessionId and getSign apply this lookup to "session_id" and "sign".
 */
package com.ai.bss.iot.auth.util;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServletRequestUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpServletRequestUtils.class);

    private HttpServletRequestUtils() {
        // Throwing here blocks instantiation even through reflection, leaving only the static
        // methods usable.
        throw new IllegalAccessError("Utility class");
    }

    public static String getSessionId(HttpServletRequest httpServletRequest) {

        return getHttpServletRequestValue(httpServletRequest, "session_id");
    }

    public static String getSign(HttpServletRequest httpServletRequest) {
        return getHttpServletRequestValue(httpServletRequest, "sign");
    }

    private static String getHttpServletRequestValue(HttpServletRequest httpServletRequest, String key) {
        Cookie[] cookies = httpServletRequest.getCookies();
        // The first cookie whose name matches exactly wins, and later cookies with the same name
        // are ignored.
        if (cookies != null && cookies.length > 0) {
            for (int i = 0; i < cookies.length; i++) {
                log.debug("cookie name=" + cookies[i].getName());
                if (cookies[i].getName().equals(key)) {
                    log.debug("key=" + key + " cookie name=" + cookies[i].getName());
                    return cookies[i].getValue();
                }
            }
        }


        // This loop only writes header names to the debug log and does not affect the result.
        Enumeration headerNames = httpServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            Object o = headerNames.nextElement();
            log.debug("header name=" + o.toString());
        }

        // 请求头中以 '-' 代替 '_'
        String hkey = key.replace('_', '-');
        log.debug("hkey=" + hkey);
        return httpServletRequest.getHeader(hkey);
    }
}
