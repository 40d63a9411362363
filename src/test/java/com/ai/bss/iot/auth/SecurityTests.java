package com.ai.bss.iot.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ai.abc.core.session.Session;
import com.ai.abc.core.session.SessionContext;
import com.ai.abc.core.session.SessionManager;
import com.ai.abc.exception.BaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

import redis.clients.jedis.Jedis;

@SpringBootTest
@AutoConfigureMockMvc
class SecurityTests {

    /**
     * The expected operatorId is 1001, taken from STAFF_ID rather than ID (7). NAME gives
     * operatorName and ORG_ID gives organizationId.
     */
    static final String USER = "{\"NAME\":\"Zhang San\",\"ID\":\"7\",\"STAFF_ID\":\"1001\",\"ORG_ID\":\"20\"}";

    @Autowired
    MockMvc mockMvc;

    @Autowired
    StringRedisTemplate stringRedisAuthTemplate;

    /** 模拟单点登录系统在 Redis 里留下的登录, 返回其 sign */
    static String leaveLogin(BiConsumer<String, String> redisSet, String sessionId, String userJson) {
        // A fresh random value per login, so every test gets a distinct sign.
        String random = UUID.randomUUID().toString();
        redisSet.accept("LOGIN_CACHE_ROUTE_" + sessionId, userJson);
        // The random value is stored under the session key plus "_random", next to the user JSON.
        redisSet.accept("LOGIN_CACHE_ROUTE_" + sessionId + "_random", random);
        // The sign is the lowercase 32-character hex MD5 of sessionId followed directly by random,
        // the same format that CipherUtils.MD5Encode produces.
        return DigestUtils.md5DigestAsHex((sessionId + random).getBytes(StandardCharsets.UTF_8));
    }

    static MockHttpServletRequestBuilder headers(String sessionId, String sign) {
        return get("/session").header("session-id", sessionId).header("sign", sign);
    }

    static void expectSignedIn(MockMvc mockMvc, MockHttpServletRequestBuilder request, String sessionId)
            throws Exception {
        // Checks the JSON of the Session returned by ExampleApplication's endpoint.
        mockMvc.perform(request).andExpect(status().isOk())
                .andExpect(jsonPath("$.sessionId").value(sessionId))
                .andExpect(jsonPath("$.sessionContext.operatorId").value("1001"))
                .andExpect(jsonPath("$.sessionContext.operatorName").value("Zhang San"))
                .andExpect(jsonPath("$.sessionContext.organizationId").value("20"));
        // Also requires the same session to be registered in the process-wide SessionManager under
        // its id, not only in the HTTP session.
        assertEquals("1001", SessionManager.getInstance().getSession(sessionId).getSessionContext().getOperatorId());
    }

    private String leaveLogin(String sessionId, String userJson) {
        // Opens a new connection to the single server for each key, so each login uses two
        // connections.
        return leaveLogin((key, value) -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.set(key, value);
            }
        }, sessionId, userJson);
    }

    private String refusal(MockHttpServletRequestBuilder request) {
        // A rejection surfaces as a BaseException thrown by perform itself, not as an error
        // status.
        return assertThrows(BaseException.class, () -> mockMvc.perform(request)).getMessage();
    }

    @Test
    void signsInFromHeadersThroughTheSingleServer() throws Exception {
        JedisConnectionFactory factory = (JedisConnectionFactory) stringRedisAuthTemplate.getConnectionFactory();
        // With no cluster nodes property, the auth template must be a single-node connection to
        // localhost.
        assertFalse(factory.isRedisClusterAware());
        assertEquals("127.0.0.1", factory.getHostName());

        String sessionId = UUID.randomUUID().toString();
        expectSignedIn(mockMvc, headers(sessionId, leaveLogin(sessionId, USER)), sessionId);
        // A successful sign-in is expected to write an "_active_time" key for the session.
        assertNotNull(stringRedisAuthTemplate.opsForValue().get("LOGIN_CACHE_ROUTE_" + sessionId + "_active_time"));
    }

    @Test
    void signsInFromCookiesBeforeHeaders() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        String sign = leaveLogin(sessionId, USER);
        // The headers carry a bogus id and sign, so success means the session_id and sign cookies
        // are read first.
        expectSignedIn(mockMvc, headers("other", "wrong")
                .cookie(new Cookie("session_id", sessionId), new Cookie("sign", sign)), sessionId);
    }

    @Test
    void keepsTheHttpSessionAndRestoresItInSessionManager() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        MockHttpSession httpSession = (MockHttpSession) mockMvc
                .perform(headers(sessionId, leaveLogin(sessionId, USER))).andReturn().getRequest().getSession();
        // Deleting the random key makes any sign check fail, so the second request can only
        // succeed through the stored HTTP session.
        stringRedisAuthTemplate.delete("LOGIN_CACHE_ROUTE_" + sessionId + "_random");
        expectSignedIn(mockMvc, get("/session").session(httpSession), sessionId);

        String lostId = UUID.randomUUID().toString();
        MockHttpSession lost = new MockHttpSession();
        // This Session exists only in the HTTP session, so the SessionManager check in
        // expectSignedIn shows it gets copied back there.
        lost.setAttribute("session", new Session(lostId, new SessionContext("1001", "Zhang San", "20")));
        expectSignedIn(mockMvc, get("/session").session(lost), lostId);
    }

    @Test
    void letsATokenThrough() throws Exception {
        // A token header is let through with 200, and no Session is put into the HTTP session.
        mockMvc.perform(get("/session").header("token", "t")).andExpect(status().isOk())
                .andExpect(result -> assertNull(result.getRequest().getSession().getAttribute("session")));
    }

    @Test
    void refusesWhatTheLoginDoesNotBear() throws Exception {
        assertEquals("会话标识 sessionId 为空", refusal(get("/session")));

        String sessionId = UUID.randomUUID().toString();
        String sign = leaveLogin(sessionId, USER);
        // A sign that is present but wrong is refused.
        assertEquals("登录用户认证失败", refusal(headers(sessionId, "wrong")));
        stringRedisAuthTemplate.delete("LOGIN_CACHE_ROUTE_" + sessionId + "_random");
        // Even the correct sign fails once its random key is gone, because the sign cannot be
        // recomputed.
        assertEquals("登录用户认证失败", refusal(headers(sessionId, sign)));

        String noStaff = UUID.randomUUID().toString();
        // User JSON without STAFF_ID is refused as missing user info.
        assertEquals("获取登录用户信息失败", refusal(headers(noStaff, leaveLogin(noStaff, "{\"NAME\":\"X\"}"))));
        String noUser = UUID.randomUUID().toString();
        // A session id with no login in Redis and no sign is refused with the same message as a
        // missing STAFF_ID.
        assertEquals("获取登录用户信息失败", refusal(get("/session").header("session-id", noUser)));
    }

    @Test
    void signMayBeMissing() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        leaveLogin(sessionId, USER);
        // Only session-id is sent, and the request still signs in because the user JSON is present
        // in Redis.
        expectSignedIn(mockMvc, get("/session").header("session-id", sessionId), sessionId);
    }
}
