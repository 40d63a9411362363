/*
 * Reads and writes SSO login data in Redis through the stringRedisAuthTemplate bean, prefixing
 * every key with LOGIN_CACHE_ROUTE_. checkUserSign validates a request sign against a per-session
 * random value and records the session's active time on success. getUserInfo returns the JSON user
 * record stored under the bare session id. Redis errors are logged and turned into false or null
 * instead of being thrown.
 */
package com.ai.bss.iot.auth;

import com.ai.bss.iot.auth.util.CipherUtils;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class SSORedisManager {
    private static final Logger log = LoggerFactory.getLogger(SSORedisManager.class);
    /**
     * For session id "abc" the keys are LOGIN_CACHE_ROUTE_abc for the user record,
     * LOGIN_CACHE_ROUTE_abc_random and LOGIN_CACHE_ROUTE_abc_active_time.
     */
    private static String REDIS_AUTH_KEY_PREFIX = "LOGIN_CACHE_ROUTE_";
    @Autowired
    @Resource(name = "stringRedisAuthTemplate")
    public StringRedisTemplate stringRedisTemplate;

    /**
     * 增加缓存
     */
    private boolean set(String key, String value) {
        try {
            stringRedisTemplate.opsForValue().set(REDIS_AUTH_KEY_PREFIX.concat(key), value);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 获取缓存
     */
    private String get(String key) {
        try {
            return stringRedisTemplate.opsForValue().get(REDIS_AUTH_KEY_PREFIX.concat(key));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 检查用户sign和sessionId是否OK
     */
    public final boolean checkUserSign(String sessionId, String sign) {
        // sign可以为空
        if (sign == null) {
            return true;
        }
        String signedValue = sessionId;
        String random = get(sessionId + "_random");
        // A missing or empty random value leaves nothing to verify the sign against, so the check
        // fails.
        if (random == null || "".equals(random)) {
            return false;
        }
        signedValue += random;

        try {
            // The expected sign is the digest of the session id directly followed by the random
            // value; for example, "abc" with random "r1" is digested as "abcr1".
            String csign = CipherUtils.MD5Encode(signedValue);
            boolean ret = sign.equals(csign);
            // On a match the current epoch milliseconds go to the _active_time key; a failed write
            // is only logged and does not change the result.
            if (ret) {
                set(sessionId + "_active_time", String.valueOf(System.currentTimeMillis()));
            }
            return ret;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public final JSONObject getUserInfo(String sessionId) {

        String userInfo = get(sessionId);
        if (userInfo == null || "".equals(userInfo)) {
            return null;
        }
        // Malformed JSON is not caught here, so the parse exception reaches the caller.
        return JSONObject.parseObject(userInfo);
    }
}
