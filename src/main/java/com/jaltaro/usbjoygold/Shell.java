/*
 * Starts one su process, writes all commands to its standard input and closes it, then blocks the
 * calling thread until su exits.
 */
package com.jaltaro.usbjoygold;

import java.io.OutputStream;

/**
 * Runs shell commands as root through su.
 */
public class Shell {

    /**
     * Feeds cmds (commands, one a line) to a single su process and waits for it to end. Returns
     * su's exit code, or -1 when su cannot be run.
     */
    public static int runCommands(String cmds) {
        try {
            Process su = Runtime.getRuntime().exec("su");
            OutputStream in = su.getOutputStream();
            // cmds must end with a newline, or exit joins its last line.
            in.write((cmds + "exit\n").getBytes("UTF-8"));
            in.flush();
            in.close();
            return su.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }
}
