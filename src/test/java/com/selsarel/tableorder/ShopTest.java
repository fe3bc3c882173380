/*
 * Base class for every test, starting the whole Spring Boot app with MockMvc on an SQLite file
 * under target/test-data. The static block runs when the class loads, before any context starts,
 * so the system properties are in place and the data folder is empty when the datasource opens it.
 * The helpers build JSON requests, check status codes and return parsed bodies, and they read the
 * PIN from the app on each use, so tests keep working after the settings test changes it.
 */
package com.selsarel.tableorder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * 시험 공통 — 진짜 배선(Web 인터셉터, Api, Store)에 target/test-data 의 SQLite 파일.
 * 데이터 폴더는 JVM 마다 새로 만든다. 화면이 있으면(Xvfb) 트레이 패널도 띄울 수 있게 headless 를 끈다.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:sqlite:target/test-data/tableorder.db")
@AutoConfigureMockMvc
abstract class ShopTest {

    static {
        // Set as a system property before the context starts.
        System.setProperty("tableorder.nowindow", "true");
        if (System.getenv("DISPLAY") != null) System.setProperty("java.awt.headless", "false");
        // Deleting and recreating the folder gives the datasource URL above a fresh database file
        // each time a JVM runs the tests.
        FileSystemUtils.deleteRecursively(new File("target/test-data"));
        new File("target/test-data").mkdirs();
    }

    /**
     * One shared mapper, also used by StartTest to parse the UDP reply.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    MockMvc mvc;

    /** 요청을 보내고 상태 코드를 확인한 뒤 JSON 본문을 돌려준다. */
    JsonNode call(int code, MockHttpServletRequestBuilder req) throws Exception {
        // The status is checked before the body is read, so a wrong code fails here with the
        // MockMvc message.
        String body = mvc.perform(req).andExpect(status().is(code)).andReturn()
                .getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An empty body gives null instead of a parse error.
        return body.isEmpty() ? null : JSON.readTree(body);
    }

    JsonNode ok(MockHttpServletRequestBuilder req) throws Exception {
        return call(200, req);
    }

    static MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder req, String json) {
        return req.contentType(MediaType.APPLICATION_JSON).content(json);
    }

    /** 다른 PC(폰)에서 온 요청으로 꾸민다. */
    static MockHttpServletRequestBuilder from(String ip, MockHttpServletRequestBuilder req) {
        // The post-processor changes only the remote address, which is how the app tells this PC
        // from phones.
        return req.with(r -> { r.setRemoteAddr(ip); return r; });
    }

    String pin() throws Exception {
        // Read fresh every time because the settings test changes the PIN.
        return ok(get("/a/state")).at("/settings/pin").asText();
    }

    long newTable(String name) throws Exception {
        return ok(body(post("/a/table"), "{\"name\":\"" + name + "\"}")).get("id").asLong();
    }

    /** 폰에서 PIN 을 넣고 보내는 주문 요청. */
    MockHttpServletRequestBuilder orderRequest(long table, String items) throws Exception {
        // The PIN header is added on every order, and the items string is placed inside the array
        // as given.
        return body(post("/p/order").header("X-Pin", pin()),
                "{\"table_id\":" + table + ",\"items\":[" + items + "],\"device\":\"폰\"}");
    }

    /** 폰 주문을 넣고 계산서 번호를 돌려준다. */
    long phoneOrder(long table, String items) throws Exception {
        return ok(orderRequest(table, items)).get("bill_id").asLong();
    }

    /**
     * One order line as JSON; callers join several with commas, and an empty string means no
     * items.
     */
    static String line(long menu, int qty) {
        return "{\"menu_id\":" + menu + ",\"qty\":" + qty + "}";
    }
}
