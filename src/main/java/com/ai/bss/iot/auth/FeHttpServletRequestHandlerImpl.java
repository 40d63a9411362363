/*
 * Authenticates an incoming request against SSO data held in Redis and attaches the resulting
 * Session to both the HTTP session and the SessionManager registry. handleRequest first reuses a
 * Session already stored under the "session" attribute, re-registering it with SessionManager if
 * that registry no longer holds its id. Otherwise it reads session_id and sign from cookies or
 * headers, has SSORedisManager verify the sign, and loads the stored user record for that id. It
 * then turns that record into a SessionContext. A missing id, a failed sign check or an unusable
 * user record ends the request with a BaseException.
 */
package com.ai.bss.iot.auth;

import com.ai.abc.core.session.Session;
import com.ai.abc.core.session.SessionContext;
import com.ai.abc.core.session.SessionManager;
import com.ai.abc.exception.BaseException;
import com.ai.bss.iot.auth.util.HttpServletRequestUtils;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeHttpServletRequestHandlerImpl extends HttpServletRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(FeHttpServletRequestHandlerImpl.class);

    private static final String STAFF_ID = "STAFF_ID";
    private static final String ORG_ID = "ORG_ID";

    @Autowired
    SSORedisManager ssoRedisManager;

    private Session getSession(HttpServletRequest httpServletRequest) {
        // Returns null when the HTTP session has no "session" attribute;
        // HttpServletRequest.getSession() also creates an HTTP session if none exists yet.
        Session existedSession = (Session) httpServletRequest.getSession().getAttribute("session");

        // Keeps the HTTP session and the SessionManager registry in step: a Session found here but
        // missing from the registry is recreated there under the same id and context.
        if (existedSession != null
                && SessionManager.getInstance().getSession(existedSession.getSessionId()) == null) {
            SessionManager.getInstance()
                    .createSession(existedSession.getSessionId(), existedSession.getSessionContext());
        }
        return existedSession;
    }

    private void setSession(Session session, HttpServletRequest httpServletRequest) {
        // Stores the Session in the HTTP session first so the next request takes the reuse path in
        // getSession; it registers the Session only when the id is unknown, so repeated calls with
        // one id do not register it twice.
        httpServletRequest.getSession().setAttribute("session", session);
        if (SessionManager.getInstance().getSession(session.getSessionId()) == null) {
            SessionManager.getInstance().createSession(session);
        }

    }

    @Override
    public void handleRequest(HttpServletRequest httpServletRequest) {

        Session existedSession = getSession(httpServletRequest);

        if (existedSession == null) {

            // A request with a non-empty "token" header returns here without building a session or
            // checking a sign.
            if (StringUtils.isNotEmpty(resolveToken(httpServletRequest))) {
                return;
            }

            String sessionId = HttpServletRequestUtils.getSessionId(httpServletRequest);
            if (StringUtils.isEmpty(sessionId)) {
                throw new BaseException("会话标识 sessionId 为空");
            }

            String sign = HttpServletRequestUtils.getSign(httpServletRequest);
            if (!ssoRedisManager.checkUserSign(sessionId, sign)) {
                throw new BaseException("登录用户认证失败");
            }
            SessionContext sessionContext = resolveSessionContext(sessionId);
            // 解析失败
            if (sessionContext == null) {
                log.error("获取登录用户信息失败");
                throw new BaseException("获取登录用户信息失败");
            }

            // Only reached with a non-empty sessionId, a passing sign check and a context whose
            // staff id is non-empty.
            setSession(new Session(sessionId, sessionContext), httpServletRequest);
        }
    }

    private String resolveToken(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getHeader("token");
    }

    private SessionContext resolveSessionContext(String sessionId) {
        // Null here covers both a missing Redis entry and an empty one, and handleRequest turns
        // either into a BaseException.
        JSONObject originalUserInfo = ssoRedisManager.getUserInfo(sessionId);
        if (originalUserInfo == null) {
            return null;
        }

        JSONObject userInfo = new JSONObject();
        String operatorId = "";
        // Defaults to "" so a record without ORG_ID still yields a SessionContext, just with an
        // empty organization.
        String organizationId = "";

        String operatorName = originalUserInfo.getString("NAME");
        userInfo.put("username", operatorName);
        userInfo.put("id", originalUserInfo.getString("ID"));
        userInfo.put("responseMsg", originalUserInfo.getString("responseMsg"));
        if (originalUserInfo.containsKey(ORG_ID)) {
            organizationId = originalUserInfo.getString(ORG_ID);
            userInfo.put("orgId", organizationId);
        }
        if (originalUserInfo.containsKey(STAFF_ID)) {
            operatorId = originalUserInfo.getString(STAFF_ID);
            userInfo.put(STAFF_ID, operatorId);
        }

        // 无 staffId 视为非法用户
        if (operatorId.isEmpty()) {
            return null;
        }

        userInfo.put("avatar", "");
        userInfo.put("success", true);

        // Example: the record {"NAME":"admin","STAFF_ID":"42","ORG_ID":"7"} yields
        // SessionContext("42","admin","7"); without STAFF_ID the method returns null above.
        return new SessionContext(operatorId, operatorName, organizationId);
    }
}
