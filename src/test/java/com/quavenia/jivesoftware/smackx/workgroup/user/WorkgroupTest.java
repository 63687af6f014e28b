package com.quavenia.jivesoftware.smackx.workgroup.user;

import static org.junit.Assert.assertEquals;

import com.quavenia.im.example.PlainClient;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkgroupTest {

    @Test
    public void robotAnswerParses() throws Exception {
        com.quavenia.im.chat.mcs.packet.RobotPacket robot = new com.quavenia.im.chat.mcs.packet.RobotPacket.Provider()
                .parse(PacketParserUtils.getParserFor("<robot xmlns='jx:mcs:robot' username='r@im.test' nickname='Ro'/>"), 0);
        assertEquals("r@im.test", robot.username);
        assertEquals("Ro", robot.nickname);
    }

    @Test
    public void invitationCarriesSuborgAndType() throws Exception {
        Class.forName("com.quavenia.im.chat.manager.McsSessionManager");
        XMPPTCPConnection agent = PlainClient.connect("agent" + System.nanoTime());
        XMPPTCPConnection visitor = PlainClient.connect("visitor" + System.nanoTime());
        final BlockingQueue<WorkgroupInvitation> invitations = new ArrayBlockingQueue<WorkgroupInvitation>(1);
        WorkGroupManager.getInstanceFor(visitor).addInvitationListener(new WorkgroupInvitationListener() {
            @Override
            public void invitationReceived(WorkgroupInvitation invitation) {
                invitations.add(invitation);
            }
        });
        Message message = new Message(visitor.getUser());
        MUCUser user = new MUCUser();
        user.setInvite(new MUCUser.Invite());
        message.addExtension(user);
        message.addExtension(new WorkgroupInformation("acme#chat_sales@workgroup.im.test"));
        message.addExtension(new SessionID("s1", "recall"));
        SuborgIdExtension suborg = new SuborgIdExtension();
        suborg.setSuborgId("shop");
        message.addExtension(suborg);
        agent.sendStanza(message);
        WorkgroupInvitation invitation = invitations.poll(20, TimeUnit.SECONDS);
        assertEquals("shop", invitation.getSuborgId());
        assertEquals("recall", invitation.getType());
        assertEquals("s1", invitation.getSessionID());
        agent.disconnect();
        visitor.disconnect();
    }
}
