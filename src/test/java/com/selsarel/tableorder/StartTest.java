/*
 * Checks startup and the surroundings of the app: seeded data on first run, port checks, UDP
 * discovery, local-only access to the admin screen and API, error mapping to 400 or 500, the tray
 * panel, and the firewall check and allow endpoints. It runs on the same context and database as
 * the other test classes through ShopTest. Tests that need a display skip themselves when the JVM
 * is headless.
 */
package com.selsarel.tableorder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import java.awt.GraphicsEnvironment;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** 시작(시드), PC 찾기, 관리 화면과 접근 제한, 트레이 패널, 방화벽. */
class StartTest extends ShopTest {

    @Test
    void firstRunSeedsPinSettingsTablesAndMenu() throws Exception {
        JsonNode st = ok(get("/a/state"));
        // The seeded PIN is 4 to 8 digits.
        assertThat(st.at("/settings/pin").asText()).matches("\\d{4,8}");
        assertThat(st.at("/settings/day_start_hour").isInt()).isTrue();
        // At least one payment method is seeded.
        assertThat(st.get("methods").size()).isPositive();
        assertThat(st.get("tables").findValuesAsText("name")).contains("1번", "12번");
        assertThat(ok(get("/a/menu")).findValuesAsText("name")).contains("식사", "김치찌개", "음료·주류", "맥주");
    }

    @Test
    void busyPortIsSeen() throws Exception {
        int port;
        // Port 0 picks a free port, which reads as in use while the socket is open and as free
        // once it is closed.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
            assertThat(TableOrderApp.portInUse(port)).isTrue();
        }
        assertThat(TableOrderApp.portInUse(port)).isFalse();
    }

    @Test
    void phoneFindsThePcOverUdp() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            // A 5-second timeout makes a missing reply fail the test instead of hanging it.
            s.setSoTimeout(5000);
            byte[] ask = "TABLEORDER?".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), TableOrderApp.UDP_PORT));
            DatagramPacket p = new DatagramPacket(new byte[256], 256);
            s.receive(p);
            // The reply is JSON and is read only up to the packet's length.
            JsonNode r = JSON.readTree(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            assertThat(r.get("app").asText()).isEqualTo("tableorder");
            assertThat(r.get("port").asInt()).isEqualTo(47810);
            // The name in the reply matches the one from /hello.
            assertThat(r.get("name").asText()).isEqualTo(ok(get("/hello")).get("name").asText());
        }
    }

    @Test
    void adminScreenOnlyFromThisPc() throws Exception {
        // The root path forwards to the bundled index page.
        mvc.perform(get("/")).andExpect(forwardedUrl("index.html"));
        assertThat(mvc.perform(get("/index.html")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8))
                .contains("<title>테이블오더");
        // Another address is refused both the screen and the admin API, while /hello stays open to
        // it.
        call(403, from("192.0.2.9", get("/")));
        call(403, from("192.0.2.9", get("/a/state")));
        assertThat(ok(from("192.0.2.9", get("/hello"))).get("app").asText()).isEqualTo("tableorder");
    }

    @Test
    void ruleErrorsAre400AndOthers500() throws Exception {
        assertThat(call(400, body(post("/a/table"), "{\"name\":\" \"}")).get("error").asText())
                .isEqualTo("테이블 이름을(를) 넣어 주세요");
        // An unparseable date is not a rule error, so it maps to 500 with a generic message.
        assertThat(call(500, get("/a/report?from=어제&to=오늘")).get("error").asText()).startsWith("처리 중 오류가 났어요");
    }

    @Test
    void debugPanelOpensTheTrayPanel() throws Exception {
        // Skipped without a display, since the panel needs a real window.
        assumeFalse(GraphicsEnvironment.isHeadless(), "화면(DISPLAY)이 있어야 패널을 띄울 수 있어요");
        JsonNode p = ok(post("/a/debug/panel"));
        assertThat(p.get("open").asBoolean()).isTrue();
        // Exactly these three button names are reported.
        assertThat(p.get("buttons").fieldNames()).toIterable().containsExactlyInAnyOrder("open", "quit", "close");
        assertThat(ok(get("/a/debug/panel")).get("open").asBoolean()).isTrue();
    }

    @Test
    void firewallAllowLetsBothPortsIn() throws Exception {
        // Before allow, the check has run, so checked is true, but ok is false; after allow, both
        // ports and ok are true.
        JsonNode before = ok(get("/a/firewall"));
        assertThat(before.get("checked").asBoolean()).isTrue();
        assertThat(before.get("ok").asBoolean()).isFalse();
        JsonNode after = ok(post("/a/firewall/allow"));
        assertThat(after.get("done").asBoolean()).isTrue();
        assertThat(after.get("tcp").asBoolean() && after.get("udp").asBoolean() && after.get("ok").asBoolean()).isTrue();
    }

    @Test
    void stuckPowershellIsCutOff() throws Exception {
        // 끝나지 않는 PowerShell(예: 멈춘 명령)을 대역보다 앞에 둔다. 점검은 20초 뒤 끊기고 "점검 못 함"이 된다.
        Path ps = Path.of("target/test-path/powershell");
        // Writes a script named powershell that never finishes.
        Files.createDirectories(ps.getParent());
        Files.writeString(ps, "#!/bin/sh\nexec sleep 600\n");
        ps.toFile().setExecutable(true);
        try {
            // The 40-second limit fails the test if the check is not cut off.
            JsonNode st = assertTimeoutPreemptively(Duration.ofSeconds(40), () -> ok(get("/a/firewall")));
            assertThat(st.get("checked").asBoolean()).isFalse();
        } finally {
            // Removed even on failure so later firewall checks do not run the sleeping script.
            Files.delete(ps);
        }
    }
}
