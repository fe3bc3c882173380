/*
 * Checks and opens the Windows firewall for the app's TCP and UDP ports by generating PowerShell
 * scripts and running them through ps. ps encodes each script as Base64 UTF-16LE, runs powershell
 * with its output sent to a temp file, and returns the text, or an empty string on failure. status
 * runs a read-only script that prints name=value lines and turns them into a map for the caller.
 * allow builds a script that replaces the rules and launches it in a second, elevated PowerShell
 * started from the first. Both scripts use the same rule names, so status finds the rules that
 * allow creates.
 */
package com.selsarel.tableorder;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows 방화벽 상태 점검/열기.
 *
 * 열기는 관리자 권한(UAC)으로 띄운 PowerShell 이 TCP/UDP 허용 규칙을 만들고,
 * 이 프로그램을 막는 차단 규칙을 지운다. 규칙은 LocalSubnet, Profile Any 로 만든다.
 */
public final class Firewall {

    private static final Logger log = LoggerFactory.getLogger(Firewall.class);

    /**
     * Display names shared by the check and the allow script; allow deletes rules with these names
     * before creating them again, so repeated calls leave one rule of each.
     */
    static final String RULE_TCP = "TableOrder (TCP 47810)";
    static final String RULE_UDP = "TableOrder (UDP 47811)";

    private Firewall() {}

    /** 방화벽 점검 상태와 이 PC 의 IP 목록을 돌려준다. */
    public static Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ips", Discovery.localIps());
        m.put("port", TableOrderApp.HTTP_PORT);

        String exe = exePath();
        // The script prints one name=value line per check; single quotes in the path are doubled
        // because a PowerShell single-quoted string escapes a quote that way, e.g.
        // C:\it's\java.exe becomes C:\it''s\java.exe.
        String check = """
                $r = @{}
                $r.tcp = [bool](Get-NetFirewallRule -DisplayName '%s' -ErrorAction SilentlyContinue | Where-Object { $_.Enabled -eq 'True' -and $_.Action -eq 'Allow' })
                $r.udp = [bool](Get-NetFirewallRule -DisplayName '%s' -ErrorAction SilentlyContinue | Where-Object { $_.Enabled -eq 'True' -and $_.Action -eq 'Allow' })
                $r.blocked = @(Get-NetFirewallApplicationFilter -Program '%s' -ErrorAction SilentlyContinue | Get-NetFirewallRule | Where-Object { $_.Action -eq 'Block' -and $_.Enabled -eq 'True' }).Count
                $r.profiles = @(Get-NetConnectionProfile -ErrorAction SilentlyContinue | ForEach-Object { '' + $_.InterfaceAlias + '=' + $_.NetworkCategory }) -join ';'
                $r.enabled = @(Get-NetFirewallProfile -ErrorAction SilentlyContinue | Where-Object { $_.Enabled }).Count
                'tcp=' + $r.tcp; 'udp=' + $r.udp; 'blocked=' + $r.blocked; 'enabled=' + $r.enabled; 'profiles=' + $r.profiles
                """
                .formatted(RULE_TCP, RULE_UDP, exe.replace("'", "''"));

        Map<String, String> kv = new LinkedHashMap<>();
        // Splits on any line break and only at the first '=', so profiles=Ethernet=Private keeps
        // its inner '=' in the value; lines with no '=', or with '=' first, are skipped.
        for (String line : ps(check, 20).split("\\R")) {
            int i = line.indexOf('=');
            if (i > 0) kv.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        // A missing enabled line counts as firewall on, so a failed run with empty output never
        // reports the firewall as off.
        boolean fwOn = !"0".equals(kv.getOrDefault("enabled", "1"));
        m.put("firewall_on", fwOn);
        m.put("tcp", "True".equalsIgnoreCase(kv.get("tcp")));
        m.put("udp", "True".equalsIgnoreCase(kv.get("udp")));
        int blocked = parseInt(kv.get("blocked"));
        m.put("blocked", blocked);
        m.put("profiles", kv.getOrDefault("profiles", ""));
        // With the firewall off ok is true; otherwise it needs both allow rules and no enabled
        // block rule for this program, e.g. tcp=True, udp=True, blocked=1 gives false.
        m.put("ok", !fwOn || ((boolean) m.get("tcp") && (boolean) m.get("udp") && blocked == 0));
        // Tells the caller whether the script printed anything, since a failed run leaves ok false
        // with every other field at its default.
        m.put("checked", kv.containsKey("tcp"));
        return m;
    }

    /**
     * 관리자 권한으로 방화벽 허용 규칙을 만든다.
     *
     * @return 권한 상승한 스크립트가 끝까지 돌았으면 true, UAC 를 취소했거나 실행에 실패하면 false
     */
    public static boolean allow() {
        String exe = exePath().replace("'", "''");
        // Removes old rules with both names, adds inbound allow rules limited to LocalSubnet on
        // every profile, then deletes block rules tied to this program whether or not they are
        // enabled.
        String admin = """
                Get-NetFirewallRule -DisplayName '%1$s','%2$s' -ErrorAction SilentlyContinue | Remove-NetFirewallRule
                New-NetFirewallRule -DisplayName '%1$s' -Direction Inbound -Action Allow -Protocol TCP -LocalPort %3$d -RemoteAddress LocalSubnet -Profile Any | Out-Null
                New-NetFirewallRule -DisplayName '%2$s' -Direction Inbound -Action Allow -Protocol UDP -LocalPort %4$d -RemoteAddress LocalSubnet -Profile Any | Out-Null
                Get-NetFirewallApplicationFilter -Program '%5$s' -ErrorAction SilentlyContinue | Get-NetFirewallRule | Where-Object { $_.Action -eq 'Block' } | Remove-NetFirewallRule
                """
                .formatted(RULE_TCP, RULE_UDP, TableOrderApp.HTTP_PORT, TableOrderApp.UDP_PORT, exe);
        // The elevated script travels as its own -EncodedCommand, and Base64 text has no quote
        // characters, so it cannot end the single-quoted argument it is placed in.
        String enc = Base64.getEncoder()
                .encodeToString(admin.getBytes(StandardCharsets.UTF_16LE));
        // RunAs raises the UAC prompt and -Wait blocks until the elevated process exits before
        // 'done' is printed; a refused prompt throws into catch, which prints 'canceled'. The
        // 180-second limit leaves time to answer the prompt.
        String out = ps("try { Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden "
                + "-ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-EncodedCommand','" + enc + "'; 'done' }"
                + " catch { 'canceled' }", 180).trim();
        log.info("방화벽 허용 결과: {}", out);
        // A timeout or failed launch leaves out without 'done', which gives false.
        return out.contains("done");
    }

    /** 현재 프로세스의 실행 파일 경로(알 수 없으면 빈 문자열). */
    static String exePath() {
        // When the OS reports no command, the empty string is used as is in the -Program filters.
        return ProcessHandle.current().info().command().orElse("");
    }

    /**
     * PowerShell 스크립트를 인코딩해서 실행하고 출력을 돌려준다. 실패하면 빈 문자열.
     * 출력은 시스템 기본 문자셋으로 읽는다.
     */
    private static String ps(String script, int timeoutSec) {
        try {
            String enc = Base64.getEncoder()
                    .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            // Output goes to a file rather than a pipe, so the child cannot stall on a full pipe
            // buffer while this thread waits without reading.
            File out = File.createTempFile("tableorder-ps", ".txt");
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-EncodedCommand", enc)
                    .redirectErrorStream(true).redirectOutput(out).start();
            // Closing stdin lets PowerShell see end of input instead of waiting on it.
            p.getOutputStream().close();
            // On timeout the process is killed, and whatever it wrote so far is still read and
            // returned.
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) p.destroyForcibly();
            byte[] b = Files.readAllBytes(out.toPath());
            out.delete();
            return new String(b, Charset.defaultCharset());
        } catch (Exception e) {
            log.warn("PowerShell 실행 실패: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Null, blank or non-numeric text gives 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "0" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
