/*
 * Builds an HTML mail with optional file attachments and sends it through JavaMail. The
 * constructor copies the SMTP settings once, so an object does not see settings changed after it
 * was made. The setters and addAttachment fill the message parts, and send assembles them into a
 * multipart message and hands it to Transport.
 */
package com.calvirix.driverlog.mail;

import android.content.SharedPreferences;

import com.calvirix.driverlog.utils.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail sent over SMTP (problem reports, crash reports and output files built by Logger).
 * The server and account are read from the settings: smtp_host, smtp_port, smtp_user, smtp_password.
 * Without a user no login is made; the user is also the sender address.
 */
public class Mail {

    private String host;
    private String port;
    private String user;
    private String password;

    /**
     * Empty defaults; setTo stores the caller's array itself, not a copy.
     */
    private String[] to = new String[0];
    private String subject = "";
    private String body = "";
    private List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

    public Mail() {
        SharedPreferences prefs = PreferenceUtil.getPrefManager();
        host = prefs.getString("smtp_host", "localhost");
        port = prefs.getString("smtp_port", "25");
        user = prefs.getString("smtp_user", "");
        password = prefs.getString("smtp_password", "");
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The body is HTML.
     */
    public void setBody(String body) {
        this.body = body;
    }

    public void addAttachment(File file) throws MessagingException {
        addAttachment(file, file.getName());
    }

    public void addAttachment(File file, String fileName) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // FileDataSource reads the file only when the message is written out in send, so the file
        // must still exist then.
        part.setDataHandler(new DataHandler(new FileDataSource(file)));
        // The name the receiver sees, which can differ from the file's own name.
        part.setFileName(fileName);
        attachments.add(part);
    }

    public boolean send() throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        Session session;
        // With a user, the session logs in with user and password; without one, it connects to the
        // server without a login.
        if (user.length() > 0) {
            props.put("mail.smtp.auth", "true");
            session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            });
        } else {
            session = Session.getInstance(props);
        }

        MimeMessage msg = new MimeMessage(session);
        if (user.length() > 0) {
            msg.setFrom(new InternetAddress(user));
        } else {
            // The no-argument form lets JavaMail derive the sender from the session or the local
            // host.
            msg.setFrom();
        }
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // Each address is parsed here, and a malformed one throws before anything is sent.
            addresses[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addresses);
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        Multipart multipart = new MimeMultipart();
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setContent(body, "text/html; charset=utf-8");
        // The HTML body is always the first part, followed by the attachments in the order they
        // were added.
        multipart.addBodyPart(bodyPart);
        for (MimeBodyPart attachment : attachments) {
            multipart.addBodyPart(attachment);
        }
        msg.setContent(multipart);

        // Throws MessagingException on any send failure, so the method either returns true or
        // throws and never returns false.
        Transport.send(msg);
        return true;
    }
}
