#!/system/bin/sh
# redsocks.sh start SOCKS_PORT: redsocks listens on 8394 and carries TCP into 127.0.0.1:SOCKS_PORT
# redsocks.sh stop
DIR=/data/data/initux.soft.dev.powervpn/files
case "$1" in
start)
    cat > $DIR/redsocks.conf <<CONF
base { log_debug = off; log_info = off; daemon = on; redirector = iptables; }
redsocks { local_ip = 0.0.0.0; local_port = 8394; ip = 127.0.0.1; port = $2; type = socks5; }
CONF
    $DIR/redsocks -p $DIR/redsocks.pid -c $DIR/redsocks.conf
    ;;
stop)
    [ -f $DIR/redsocks.pid ] && kill $(cat $DIR/redsocks.pid)
    rm -f $DIR/redsocks.pid
    ;;
esac
