/*
 * Stand-in for the Wi-Fi modem that ModemClient sets up (a device: not rebuilt here).
 * A plain UDP responder on 127.0.0.1:PORT: it answers the assist probe HF-A11ASSISTHREAD with an
 * address line (its IP, a MAC, a module name), sends nothing back for "+ok", and answers each
 * "AT+...\r" command with "+ok", or "+ERR" when the command's value is empty. It prints each
 * command that it receives on a line of its own.
 * Start: java stubs/modem/ModemStandIn.java PORT
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ModemStandIn {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])))) {
            System.out.println("listening on " + socket.getLocalSocketAddress());
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String cmd = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                System.out.println(cmd.trim());
                String reply = answer(cmd, socket.getLocalAddress().getHostAddress());
                if (reply != null) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
        }
    }

    private static String answer(String cmd, String ip) {
        if (cmd.equals("HF-A11ASSISTHREAD")) {
            return ip + ",ACCF23000001,HF-LPB100";
        }
        if (!cmd.startsWith("AT+")) {
            return null;
        }
        int eq = cmd.indexOf('=');
        return eq >= 0 && cmd.substring(eq + 1).trim().isEmpty() ? "+ERR\r\n\r\n" : "+ok\r\n\r\n";
    }
}
