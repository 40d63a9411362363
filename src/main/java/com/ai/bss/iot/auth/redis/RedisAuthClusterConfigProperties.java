/*
 * Binds the spring.redis.auth.cluster properties to a Spring bean. The tests set nodes as a
 * comma-separated string, which Spring splits into one host:port entry per node.
 */
package com.ai.bss.iot.auth.redis;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * spring.redis.auth.cluster.nodes: 集群节点 host:port
 */
@Component
@ConfigurationProperties(prefix = "spring.redis.auth.cluster")
public class RedisAuthClusterConfigProperties {

    /**
     * Stays null when the property is not set.
     */
    List<String> nodes;

    public List<String> getNodes() {
        return nodes;
    }

    public void setNodes(List<String> nodes) {
        this.nodes = nodes;
    }
}
