#!/usr/bin/env bash
# Runs a command (the tests) beside the wireless drawer's printer stand-in, which needs UDP 9100 on
# both sides and so runs in a network namespace of its own, joined to this one by a veth pair.
# Needs root and iproute2. Usage: bash stubs/netns.sh mvn -B test
set -eu
ns=standin-drawer
host_address=10.91.0.1
drawer_address=10.91.0.2
here=$(cd "$(dirname "$0")" && pwd)
log=$(mktemp)

cleanup() {
    [ -n "${drawer_pid:-}" ] && kill "$drawer_pid" 2>/dev/null || true
    ip link delete veth-standin 2>/dev/null || true
    ip netns delete "$ns" 2>/dev/null || true
    rm -f "$log"
}
trap cleanup EXIT
cleanup

ip netns add "$ns"
ip link add veth-standin type veth peer name veth-drawer
ip link set veth-drawer netns "$ns"
ip addr add "$host_address/30" dev veth-standin
ip link set veth-standin up
ip netns exec "$ns" ip addr add "$drawer_address/30" dev veth-drawer
ip netns exec "$ns" ip link set veth-drawer up
ip netns exec "$ns" ip link set lo up

ip netns exec "$ns" java "$here/PrinterStandIn.java" --address "$drawer_address" --model DK-AirCash-W \
    --wireless --dip1 0x41 --dip2 0x82 > "$log" 2>&1 &
drawer_pid=$!
for _ in $(seq 100); do
    grep -q listening "$log" && break
    kill -0 "$drawer_pid" 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.2
done
grep -q listening "$log" || { cat "$log"; exit 1; }

STANDIN_WIRELESS_ADDRESS=$drawer_address "$@"
