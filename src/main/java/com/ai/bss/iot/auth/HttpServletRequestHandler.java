/*
 * Base filter that passes each incoming request to the subclass's handleRequest and then continues
 * the filter chain. OncePerRequestFilter makes this run at most once per request.
 */
package com.ai.bss.iot.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 每个请求先交给 handleRequest 处理, 再继续过滤链
 */
public abstract class HttpServletRequestHandler extends OncePerRequestFilter {

    public abstract void handleRequest(HttpServletRequest httpServletRequest);

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // handleRequest returns nothing, so it can only act through side effects or by throwing,
        // and a throw skips doFilter below.
        handleRequest(request);
        filterChain.doFilter(request, response);
    }
}
