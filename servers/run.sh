#!/bin/bash
# The project's two servers on this machine, run as root:
#  - XMPP: Debian's ejabberd as a node of its own (servers/ejabberd.yml), 127.0.0.1:5222, domain localhost;
#  - the web service stand-in (stubs/webservice/WebService.java) on localhost:8085.
# The node's state (config, certificate, database, logs) lives in /var/lib/mirovo-xmpp, where user ejabberd
# can reach it wherever the checkout is; the trust store for the JVM and the stand-in's files are in target/servers/.
# Usage: run.sh start | stop | ctl <ejabberdctl args> | test (start, the tests, stop) | app (start, launch the app)
set -e
export PATH="$PATH:/usr/sbin:/sbin"
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=/var/lib/mirovo-xmpp
W=$ROOT/target/servers
NODE=mirovo@localhost

node_running() { epmd -names 2>/dev/null | grep -q "^name ${NODE%@*} "; }
port_open() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

ctl() {
	ejabberdctl --config-dir "$D" --ctl-config "$D/ejabberdctl.cfg" --config "$D/ejabberd.yml" \
		--spool "$D/db" --logs "$D/log" --node "$NODE" "$@"
}

wait_port() {
	for _ in $(seq 120); do port_open "$1" && return; sleep 0.5; done
	echo "port $1 does not answer" >&2; return 1
}

make_certificate() {
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
		-addext "subjectAltName=DNS:localhost,DNS:conference.localhost,DNS:vjud.localhost" \
		-keyout "$D/key.pem" -out "$D/cert.pem" 2>/dev/null
	cat "$D/key.pem" "$D/cert.pem" > "$D/localhost.pem"
	rm -f "$D/truststore.jks"
	keytool -importcert -noprompt -alias localhost -file "$D/cert.pem" \
		-keystore "$D/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
}

start() {
	command -v ejabberdctl >/dev/null || apt-get install -y ejabberd
	# Debian's install starts the system node (ejabberd@localhost, port 5222 on all addresses): stop it.
	if epmd -names 2>/dev/null | grep -q '^name ejabberd '; then
		ejabberdctl stop || true
		ejabberdctl stopped || true
	fi
	mkdir -p "$D/db" "$D/log" "$W/web"
	if ! node_running; then
		[ -f "$D/localhost.pem" ] && [ -f "$D/truststore.jks" ] || make_certificate
		sed "s|@NODE_DIR@|$D|" "$ROOT/servers/ejabberd.yml" > "$D/ejabberd.yml"
		cp /etc/ejabberd/inetrc "$D/inetrc"
		cat > "$D/ejabberdctl.cfg" <<-CFG
			ERLANG_NODE=$NODE
			EJABBERD_CONFIG_PATH=$D/ejabberd.yml
			EJABBERD_PID_PATH=$D/log/ejabberd.pid
			ERL_OPTIONS="-env ERL_CRASH_DUMP_BYTES 0"
		CFG
		chown -R ejabberd:ejabberd "$D/db" "$D/log"
		chown root:ejabberd "$D/localhost.pem"
		chmod 0640 "$D/localhost.pem"
		chmod 0644 "$D/ejabberd.yml" "$D/ejabberdctl.cfg" "$D/inetrc"
		ctl start
		ctl started || { tail -20 "$D/log/ejabberd.log" >&2; return 1; }
	fi
	wait_port 5222
	cp "$D/truststore.jks" "$W/"
	if ! port_open 8085; then
		cd "$ROOT"
		setsid nohup java stubs/webservice/WebService.java > "$W/web.log" 2>&1 < /dev/null &
		echo $! > "$D/web.pid"
		wait_port 8085 || { cat "$W/web.log" >&2; return 1; }
	fi
	echo "servers running: XMPP localhost:5222 (node $NODE), web http://localhost:8085/"
}

stop() {
	local pid
	if node_running; then
		ctl stop || true
		ctl stopped || true
	fi
	pid=$(cat "$D/web.pid" 2>/dev/null) || return 0
	if grep -q WebService "/proc/$pid/cmdline" 2>/dev/null; then
		kill "$pid"
		while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
	fi
	rm -f "$D/web.pid"
}

case "$1" in
	start) start ;;
	stop) stop ;;
	ctl) shift; ctl "$@" ;;
	test) start; trap stop EXIT; cd "$ROOT"; mvn -B test ;;
	app) start; cd "$ROOT"; mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false ;;
	*) echo "usage: $0 start|stop|ctl <ejabberdctl args>|test|app" >&2; exit 2 ;;
esac
