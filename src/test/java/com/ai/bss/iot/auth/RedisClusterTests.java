/*
 * Runs the header sign-in from SecurityTests against a three-node Redis cluster, using the cluster
 * nodes property. The test checks that the auth template is cluster-aware, plants the login
 * through JedisCluster, and reuses the shared request and assertion helpers.
 */
package com.ai.bss.iot.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/** 需要 127.0.0.1:7001-7003 上的三节点 Redis 集群 (见 README) */
@SpringBootTest(properties = "spring.redis.auth.cluster.nodes=127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003")
@AutoConfigureMockMvc
class RedisClusterTests {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    StringRedisTemplate stringRedisAuthTemplate;

    @Test
    void signsInThroughTheCluster() throws Exception {
        // Setting the nodes property must be what turns the auth template's Jedis factory into a
        // cluster connection.
        assertTrue(((JedisConnectionFactory) stringRedisAuthTemplate.getConnectionFactory()).isRedisClusterAware());

        String sessionId = UUID.randomUUID().toString();
        // One seed node is enough because JedisCluster discovers the rest of the cluster. It
        // routes each key to its slot's node, so the two login keys may sit on different nodes.
        try (JedisCluster cluster = new JedisCluster(Set.of(new HostAndPort("127.0.0.1", 7001)))) {
            // JedisCluster::set fits the BiConsumer even though it returns a reply, because a
            // method reference may drop the result.
            String sign = SecurityTests.leaveLogin(cluster::set, sessionId, SecurityTests.USER);
            SecurityTests.expectSignedIn(mockMvc, SecurityTests.headers(sessionId, sign), sessionId);
        }
    }
}
