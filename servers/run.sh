#!/bin/bash
# The project's two servers on this machine, run as root:
#  - XMPP: Debian's ejabberd as a node of its own (servers/ejabberd.yml), 127.0.0.1:5222, domain localhost;
#  - the web service stand-in (stubs/webservice/WebService.java) on localhost:8085.
# State (config, certificate, truststore.jks, database, logs, stored files) lives in target/servers/.
# Usage: run.sh start | stop | ctl <ejabberdctl args>
set -e
export PATH="$PATH:/usr/sbin:/sbin"
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=$ROOT/target/servers
NODE=mirovo@localhost

node_running() { epmd -names 2>/dev/null | grep -q "^name ${NODE%@*} "; }
port_open() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

# The folder of the running node: ours, or another checkout's (whose certificate the tests must then trust).
node_dir() {
	local pid dir
	pid=$(pgrep -f "beam.* -sname $NODE( |$)" | head -1)
	[ -n "$pid" ] && dir=$(tr '\0' '\n' < "/proc/$pid/environ" | sed -n 's|^EJABBERD_CONFIG_PATH=\(.*\)/ejabberd.yml$|\1|p')
	echo "${dir:-$D}"
}

ctl() {
	local N=${N:-$D}
	ejabberdctl --config-dir "$N" --ctl-config "$N/ejabberdctl.cfg" --config "$N/ejabberd.yml" \
		--spool "$N/db" --logs "$N/log" --node "$NODE" "$@"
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
	mkdir -p "$D/db" "$D/log" "$D/web"
	su -s /bin/sh -c "test -x '$D'" ejabberd || { echo "user ejabberd cannot reach $D: run from a checkout it can reach" >&2; return 1; }
	if node_running; then
		N=$(node_dir)
		[ "$N" = "$D" ] || cp "$N/cert.pem" "$N/localhost.pem" "$N/truststore.jks" "$D/"
	else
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
	if ! port_open 8085; then
		cd "$ROOT"
		setsid nohup java stubs/webservice/WebService.java > "$D/web.log" 2>&1 < /dev/null &
		echo $! > "$D/web.pid"
		wait_port 8085 || { cat "$D/web.log" >&2; return 1; }
	fi
	echo "servers running: XMPP localhost:5222 (node $NODE), web http://localhost:8085/"
}

stop() {
	local N pid
	N=$(node_dir)
	if node_running; then
		N=$N ctl stop || true
		N=$N ctl stopped || true
	fi
	for f in $(printf '%s\n' "$N/web.pid" "$D/web.pid" | sort -u); do
		pid=$(cat "$f" 2>/dev/null) || continue
		if grep -q WebService "/proc/$pid/cmdline" 2>/dev/null; then
			kill "$pid"
			while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
		fi
		rm -f "$f"
	done
}

case "$1" in
	start) start ;;
	stop) stop ;;
	ctl) shift; N=$(node_dir) ctl "$@" ;;
	*) echo "usage: $0 start|stop|ctl <ejabberdctl args>" >&2; exit 2 ;;
esac
