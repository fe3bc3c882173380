/*
 * Checks every request with one interceptor before it reaches a controller. /hello and /error
 * always pass, paths under /p/ pass only with an X-Pin header equal to the stored pin setting, and
 * every other path passes only from a loopback address. Wrong PINs are counted per remote IP in a
 * shared map, and eight in a row block that IP from /p/ for 60 seconds. The nested advice turns
 * argument and state exceptions from handlers into 400 JSON and any other exception into 500 JSON,
 * each with an error field.
 */
package com.selsarel.tableorder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 웹 레이어 — 인터셉터(접근 제한) + 공통 예외 처리.
 * - /hello, /error: 누구나.
 * - /p/* : X-Pin 필수, 연속 8회 틀리면 1분 막힘.
 * - 그 외 전부: 같은 PC(루프백)만.
 */
@Configuration
public class Web implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(Web.class);

    private final Store store;
    /** ip → {실패 횟수, 막힘 만료 unix초} */
    private final Map<String, int[]> fails = new ConcurrentHashMap<>();

    public Web(Store store) {
        this.store = store;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest req, HttpServletResponse res, Object handler)
                    throws Exception {
                // getRequestURI is the raw path without the query string, so the checks below
                // match its exact text.
                String path = req.getRequestURI();
                String ip = req.getRemoteAddr();
                if (path.equals("/hello") || path.equals("/error")) return true;
                // This test runs before the loopback test, so requests to /p/ need the PIN even
                // from the shop PC itself.
                if (path.startsWith("/p/")) return pinOk(req, res, ip);
                if (isLocal(ip)) return true;
                res.sendError(403, "관리 화면은 매장 PC 에서만 열 수 있어요");
                return false;
            }
        });
    }

    /** 클라이언트 PIN 확인: 연속 8회 틀리면 1분 차단. */
    private boolean pinOk(HttpServletRequest req, HttpServletResponse res, String ip) throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Each IP gets a two-slot array on first use: slot 0 counts consecutive misses, slot 1
        // holds the unix second when the block ends.
        int[] state = fails.computeIfAbsent(ip, k -> new int[2]);
        // While blocked, the PIN is not checked at all, so even a correct PIN gets 429 until that
        // second passes.
        if (state[1] > now) {
            json(res, 429, "PIN 을 여러 번 틀렸어요. 1분 뒤에 다시 해 주세요.");
            return false;
        }
        if (!store.setting("pin", "").equals(req.getHeader("X-Pin"))) {
            // Misses 1 to 8 all return 403; the 8th also resets the count and sets the block, so
            // the next request within 60 seconds gets 429.
            if (++state[0] >= 8) {
                state[0] = 0;
                state[1] = now + 60;
            }
            log.info("PIN 틀린 접속: {} {}", ip, req.getRequestURI());
            json(res, 403, "PIN 이 달라요. 매장 PC 화면의 PIN 을 확인해 주세요.");
            return false;
        }
        // A correct PIN clears the count, so only misses in a row lead to a block.
        state[0] = 0;
        return true;
    }

    private static void json(HttpServletResponse res, int code, String msg) throws Exception {
        res.setStatus(code);
        res.setContentType("application/json;charset=UTF-8");
        // Double quotes become single quotes so the hand-built JSON string stays well formed.
        res.getWriter().write("{\"error\":\"" + msg.replace("\"", "'") + "\"}");
    }

    static boolean isLocal(String ip) {
        return "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip) || "::1".equals(ip);
    }

    /** IllegalArgumentException/IllegalStateException → 400 JSON, 그 외 500. */
    @RestControllerAdvice
    public static class Errors {
        @ExceptionHandler({IllegalArgumentException.class,
                IllegalStateException.class})
        public ResponseEntity<Map<String, Object>> bad(RuntimeException e) {
            // String.valueOf turns a null message into "null", because Map.of rejects null values.
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(Map.of("error", String.valueOf(e.getMessage())));
        }

        @ExceptionHandler(Exception.class)
        public ResponseEntity<Map<String, Object>> any(Exception e) {
            // Logs the full stack trace, then returns the message to the client under a generic
            // prefix.
            LoggerFactory.getLogger(Errors.class).warn("처리 오류", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "처리 중 오류가 났어요: " + e.getMessage()));
        }
    }
}
