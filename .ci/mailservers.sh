#!/usr/bin/env bash
# Installs, configures and starts the mail servers that the tests and the app talk to, on this
# machine: Debian's dovecot (IMAP, IMAPS, POP3) and postfix (SMTP with AUTH through dovecot),
# both delivering into and reading the same Maildir of one test user. The user's inbox is reset
# to the messages under src/test/resources/mail/ on every run. Runs as root; safe to run again.
# Settings (environment, defaults in brackets): MAIL_HOST [127.0.0.1], MAIL_IMAP_PORT [10143],
# MAIL_IMAPS_PORT [10993], MAIL_POP3_PORT [10110], MAIL_SMTP_PORT [10025], MAIL_USER [mailtest],
# MAIL_PASSWORD [mailtest-pw], MAIL_DOMAIN [mail.test]; the tests read the same variables.
set -euo pipefail
cd "$(dirname "$0")/.."
MAIL_HOST=${MAIL_HOST:-127.0.0.1}
MAIL_IMAP_PORT=${MAIL_IMAP_PORT:-10143}
MAIL_IMAPS_PORT=${MAIL_IMAPS_PORT:-10993}
MAIL_POP3_PORT=${MAIL_POP3_PORT:-10110}
MAIL_SMTP_PORT=${MAIL_SMTP_PORT:-10025}
MAIL_USER=${MAIL_USER:-mailtest}
MAIL_PASSWORD=${MAIL_PASSWORD:-mailtest-pw}
MAIL_DOMAIN=${MAIL_DOMAIN:-mail.test}
CONF=/etc/mailtest

# 1. Packages
if ! command -v postfix >/dev/null || ! command -v doveadm >/dev/null \
        || [ ! -x /usr/lib/dovecot/pop3 ] || [ ! -x /usr/lib/dovecot/imap ]; then
    echo "postfix postfix/main_mailer_type select Local only" | debconf-set-selections
    echo "postfix postfix/mailname string $MAIL_DOMAIN" | debconf-set-selections
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postfix dovecot-imapd dovecot-pop3d \
        openssl >/dev/null
fi

# 2. Test user with a Maildir, and a certificate for TLS
id "$MAIL_USER" >/dev/null 2>&1 || useradd -m -s /usr/sbin/nologin "$MAIL_USER"
echo "$MAIL_USER:$MAIL_PASSWORD" | chpasswd
mkdir -p "$CONF"
if [ ! -f "$CONF/cert.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$MAIL_DOMAIN" \
        -keyout "$CONF/key.pem" -out "$CONF/cert.pem" 2>/dev/null
    chmod 600 "$CONF/key.pem"
fi

# 3. Dovecot: an instance of its own (own config and base_dir), users from the system
cat > "$CONF/dovecot.conf" <<EOF
protocols = imap pop3
base_dir = /run/dovecot-mailtest
listen = $MAIL_HOST
mail_location = maildir:~/Maildir
disable_plaintext_auth = no
auth_mechanisms = plain login
ssl = yes
ssl_cert = <$CONF/cert.pem
ssl_key = <$CONF/key.pem
log_path = /var/log/dovecot-mailtest.log
pop3_uidl_format = %08Xu%08Xv
passdb {
  driver = shadow
}
userdb {
  driver = passwd
}
service imap-login {
  inet_listener imap {
    port = $MAIL_IMAP_PORT
  }
  inet_listener imaps {
    port = $MAIL_IMAPS_PORT
    ssl = yes
  }
}
service pop3-login {
  inet_listener pop3 {
    port = $MAIL_POP3_PORT
  }
  inet_listener pop3s {
    port = 0
  }
}
service auth {
  unix_listener /var/spool/postfix/private/auth-mailtest {
    mode = 0660
    user = postfix
    group = postfix
  }
}
namespace inbox {
  inbox = yes
  separator = /
  mailbox Drafts {
    special_use = \\Drafts
    auto = subscribe
  }
  mailbox Sent {
    special_use = \\Sent
    auto = subscribe
  }
  mailbox Trash {
    special_use = \\Trash
    auto = subscribe
  }
}
EOF

# 4. Postfix: local delivery into the same Maildir, SMTP on the set port only, AUTH via dovecot
postconf -e "myhostname = $MAIL_DOMAIN" "mydestination = $MAIL_DOMAIN, localhost" \
    "inet_interfaces = $MAIL_HOST" "inet_protocols = ipv4" "home_mailbox = Maildir/" \
    "mailbox_command =" "default_transport = error:only local delivery on this server" \
    "relay_transport = error:only local delivery on this server" \
    "smtpd_sasl_auth_enable = yes" "smtpd_sasl_type = dovecot" \
    "smtpd_sasl_path = private/auth-mailtest" \
    "smtpd_tls_cert_file = $CONF/cert.pem" "smtpd_tls_key_file = $CONF/key.pem" \
    "smtpd_tls_security_level = may" "smtpd_tls_auth_only = no" \
    "alias_maps = hash:/etc/aliases" "alias_database = hash:/etc/aliases" "maillog_file = /var/log/postfix-mailtest.log"
# every smtpd listener is dropped and the one on the set port added
postconf -M | awk '$2 == "inet" && $8 == "smtpd" {print $1 "/inet"}' | while read -r svc; do
    postconf -MX "$svc"
done
postconf -M "$MAIL_SMTP_PORT/inet=$MAIL_SMTP_PORT inet n - n - - smtpd"
[ -f /etc/aliases ] || touch /etc/aliases
newaliases
mkdir -p /var/spool/postfix/private

# 5. (Re)start dovecot and reset the inbox to the shipped messages
doveadm -c "$CONF/dovecot.conf" stop >/dev/null 2>&1 || true
for i in $(seq 1 50); do
    [ -e /run/dovecot-mailtest/master.pid ] || break
    sleep 0.2
done
home=$(getent passwd "$MAIL_USER" | cut -d: -f6)
rm -rf "$home/Maildir"
dovecot -c "$CONF/dovecot.conf"
for i in $(seq 1 50); do
    [ -S /run/dovecot-mailtest/auth-userdb ] && break
    sleep 0.2
done
for f in src/test/resources/mail/*.eml; do
    doveadm -c "$CONF/dovecot.conf" save -u "$MAIL_USER" -m INBOX < "$f"
done

# 6. Start (or reload) postfix; wait for the ports
if postfix status >/dev/null 2>&1; then postfix reload; else postfix start; fi
for port in "$MAIL_IMAP_PORT" "$MAIL_POP3_PORT" "$MAIL_SMTP_PORT"; do
    for i in $(seq 1 50); do
        (exec 3<>"/dev/tcp/$MAIL_HOST/$port") 2>/dev/null && break
        sleep 0.2
    done
done
echo "mail servers up on $MAIL_HOST: IMAP $MAIL_IMAP_PORT, IMAPS $MAIL_IMAPS_PORT, POP3 $MAIL_POP3_PORT, SMTP $MAIL_SMTP_PORT; user $MAIL_USER@$MAIL_DOMAIN"
