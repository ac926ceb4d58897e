/*
 * Exchanges text AT commands with a modem over UDP using Netty. run binds a local datagram
 * channel, hands control to the ModemCommander on that same thread, then blocks until stop closes
 * the channel. sendATCmd and the inbound handler share data and countDownLatch: each command
 * installs a fresh latch, and the handler stores the reply text and releases it.
 */
package com.brinovel.h5wrapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ModemClient implements Runnable{

    static final String HOST = "10.10.100.254";
    static final int PORT = 48899;
    private ModemCommander commander;
    private String data;
    private CountDownLatch countDownLatch;

    public void setCommander(ModemCommander commander) {
        this.commander = commander;
    }

    private  Channel channel;


    public void run() {
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new UdpClientHandler());

            // Binds local port PORT, so replies must arrive on that port; initModem runs only
            // after the bind completes.
            channel = b.bind(PORT).sync().channel();
            commander.initModem();
            // 等待直到通道关闭
            channel.closeFuture().await();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            group.shutdownGracefully();
        }
    }

    /**
     * Closing releases the await in run; before the bind it does nothing.
     */
    public void stop() {
        if(channel!=null) channel.close();
    }
    public class UdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
            data = packet.content().toString(CharsetUtil.UTF_8);
            if (countDownLatch != null) countDownLatch.countDown();
        }

    }

    /**
     * Synchronized, with a new latch per call, so only one command waits at a time; it must run
     * only after run has bound channel, as initModem does. Returns the reply, or an empty string
     * after 5 s without one or on interruption. The target is HOST:PORT unless the modem.host or
     * modem.port system property is set.
     */
    public synchronized String sendATCmd(String cmd) {
        countDownLatch = new CountDownLatch(1);
        channel.writeAndFlush(new DatagramPacket(
                Unpooled.copiedBuffer(cmd, CharsetUtil.UTF_8),
                new InetSocketAddress(System.getProperty("modem.host", HOST), Integer.getInteger("modem.port", PORT))));
        String s = "";
        try {
            boolean respOK = countDownLatch.await(5, TimeUnit.SECONDS);
            s = respOK ?data:"";
        } catch (InterruptedException e) {

        }catch (Exception e) {

        }
        return s;
    }
}
