/*
 * Spring Boot host app for the tests that scans this package. Its GET /session endpoint returns,
 * as JSON, whatever Session is stored under the HTTP session attribute "session".
 */
package com.ai.bss.iot.auth;

import com.ai.abc.core.session.Session;

import javax.servlet.http.HttpSession;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用: 扫描 com.ai.bss.iot.auth, 返回处理器放进 HTTP 会话的 Session
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/session")
    public Session session(HttpSession httpSession) {
        // Gives null when the attribute is absent, which letsATokenThrough still expects to answer
        // with 200.
        return (Session) httpSession.getAttribute("session");
    }
}
