/*
 * Answers phone discovery datagrams so a phone can find this PC, and lists the PC's private IPv4
 * addresses for display. When the app is ready, `start` runs `loop` on a daemon thread bound to
 * `UDP_PORT`. Any datagram starting with "TABLEORDER?" gets a small JSON reply with the store name
 * and HTTP port, sent to the sender's address and port. `localIps` is also used by the tray panel.
 */
package com.selsarel.tableorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * PC 찾기 — 폰이 이 PC를 자동으로 찾도록 응답한다.<br>
 * 폰이 UDP 47811 로 {@code TABLEORDER?} 를 보내면, 이 PC는 가게 이름과 포트를 돌려준다.
 */
@Component
public class Discovery {

  private static final Logger log = LoggerFactory.getLogger(Discovery.class);

  private final Store store;

  public Discovery(Store store) {
    this.store = store;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void start() {
    // As a daemon the thread does not keep the JVM alive, even though `loop` blocks in `receive`
    // indefinitely.
    Thread t = new Thread(this::loop, "discovery");
    t.setDaemon(true);
    t.start();
    log.info("시작: {} · PIN {} · {}:{}", store.setting("store_name", ""), store.setting("pin", ""), localIps(),
        TableOrderApp.HTTP_PORT);
  }

  private void loop() {
    // The socket is created unbound so that address reuse can be switched on before `bind`.
    try (DatagramSocket s = new DatagramSocket(null)) {
      s.setReuseAddress(true);
      s.bind(new InetSocketAddress(TableOrderApp.UDP_PORT));
      // Datagrams longer than 256 bytes are truncated, and only their prefix is checked.
      byte[] buf = new byte[256];
      while (true) {
        // A fresh packet each time resets the receivable length to the full buffer.
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        s.receive(p);
        String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        if (!msg.startsWith("TABLEORDER?")) {
          continue;
        }
        // Double quotes become single quotes so the name cannot close the JSON string early.
        String name = store.setting("store_name", "").replace("\"", "'");
        byte[] out = ("{\"app\":\"tableorder\",\"name\":\"" + name + "\",\"port\":" + TableOrderApp.HTTP_PORT + "}")
            .getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
      }
    } catch (Exception e) {
      // A failed bind, for example with the port already in use, ends the thread after one
      // warning, with no retry.
      log.warn("PC 찾기(UDP {}) 를 시작하지 못했어요: {}", TableOrderApp.UDP_PORT, e.getMessage());
    }
  }

  /** 직원에게 보여 줄 이 PC의 주소들 — 가상 어댑터(Hyper-V/WSL/VMware) 제외. */
  public static List<String> localIps() {
    List<String> out = new ArrayList<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
          continue;
        }
        // Adapters are filtered by a text match on the display name plus system name, lowercased.
        String n = (ni.getDisplayName() + " " + ni.getName()).toLowerCase();
        if (n.contains("virtual") || n.contains("vmware") || n.contains("hyper-v")
            || n.contains("vethernet") || n.contains("wsl")) {
          continue;
        }
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          // Keeps only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16).
          if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
            out.add(a.getHostAddress());
          }
        }
      }
    } catch (Exception ignored) {
    }
    // On any error the list holds what was gathered so far and may be empty.
    return out;
  }
}
