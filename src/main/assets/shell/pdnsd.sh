#!/system/bin/sh
# pdnsd.sh start LISTEN_IP DNS1 DNS2: pdnsd listens on LISTEN_IP:8395 and asks DNS1 and DNS2 over TCP
# pdnsd.sh stop
DIR=/data/data/initux.soft.dev.powervpn/files
case "$1" in
start)
    cat > $DIR/pdnsd.conf <<CONF
global { perm_cache = 0; cache_dir = "$DIR"; server_ip = $2; server_port = 8395; query_method = tcp_only; run_as = "root"; pid_file = "$DIR/pdnsd.pid"; }
server { label = "dns"; ip = $3, $4; proxy_only = on; timeout = 5; }
CONF
    $DIR/pdnsd -d -c $DIR/pdnsd.conf
    ;;
stop)
    [ -f $DIR/pdnsd.pid ] && kill $(cat $DIR/pdnsd.pid)
    rm -f $DIR/pdnsd.pid
    ;;
esac
