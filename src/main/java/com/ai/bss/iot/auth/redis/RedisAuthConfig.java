/*
 * Builds the Redis connection factories and templates used for SSO auth data, configured from
 * spring.redis.auth properties. When RedisAuthClusterConfigProperties lists cluster nodes, both
 * templates connect through a Jedis cluster factory built from those nodes. Otherwise they use a
 * standalone Jedis factory whose pool and connection settings are bound from the properties. Both
 * templates serialize keys as plain strings. In a Spring @Configuration class, calls between @Bean
 * methods return the container-managed instances rather than new objects.
 */
package com.ai.bss.iot.auth.redis;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

@Configuration
public class RedisAuthConfig {

    private static final Logger log = LoggerFactory.getLogger(RedisAuthConfig.class);

    private static final String SPRING_REDIS_AUTH = "spring.redis.auth";


    @Autowired
    RedisAuthClusterConfigProperties redisAuthClusterConfigProperties;


    @Bean
    public RedisConnectionFactory getRedisAuthClusterConnectionFactory() {
        // With no configured nodes this bean method yields null, so the cluster factory exists
        // only when nodes are set.
        if (redisAuthClusterConfigProperties.getNodes() == null)
            return null;
        return new JedisConnectionFactory(new RedisClusterConfiguration(redisAuthClusterConfigProperties.getNodes()));
    }

    @Bean
    @ConfigurationProperties(prefix = SPRING_REDIS_AUTH)
    public JedisPoolConfig getRedisAuthConfig() {
        return new JedisPoolConfig();
    }

    @Bean
    @ConfigurationProperties(prefix = SPRING_REDIS_AUTH)
    public JedisConnectionFactory getRedisAuthConnectionFactory() {
        JedisConnectionFactory factory = new JedisConnectionFactory();
        // Hands the factory the property-bound pool config bean instead of a default pool.
        factory.setPoolConfig(getRedisAuthConfig());
        return factory;
    }


    @Bean(name = "redisAuthTemplate")
    public RedisTemplate<String, String> getRedisAuthTemplate() {
        RedisTemplate<String, String> template = new RedisTemplate<String, String>();
        // A non-null, non-empty node list selects cluster mode, while an empty list falls back to
        // standalone; stringRedisAuthTemplate applies the same rule.
        if (redisAuthClusterConfigProperties.nodes != null && redisAuthClusterConfigProperties.nodes.size() > 0) {
            template.setConnectionFactory(getRedisAuthClusterConnectionFactory());
        } else {
            template.setConnectionFactory(getRedisAuthConnectionFactory());
        }
        // Only keys get a string serializer; values keep RedisTemplate's default JDK
        // serialization.
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }

    @Bean(name = "stringRedisAuthTemplate")
    public StringRedisTemplate stringRedisAuthTemplate() {
        // StringRedisTemplate already uses string serializers for keys and values; SSORedisManager
        // injects this bean by its name.
        StringRedisTemplate template = new StringRedisTemplate();
        template.setConnectionFactory(new JedisConnectionFactory());
        if (redisAuthClusterConfigProperties.nodes != null && redisAuthClusterConfigProperties.nodes.size() > 0) {
            template.setConnectionFactory(getRedisAuthClusterConnectionFactory());
        } else {
            template.setConnectionFactory(getRedisAuthConnectionFactory());
        }
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }

    private void setSerializer(RedisTemplate<String, String> template) {
        Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer<Object>(Object.class);
        ObjectMapper om = new ObjectMapper();

        om.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        om.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
        jackson2JsonRedisSerializer.setObjectMapper(om);
        template.setKeySerializer(template.getStringSerializer());
        template.setValueSerializer(jackson2JsonRedisSerializer);
        template.setHashValueSerializer(jackson2JsonRedisSerializer);
    }
}
