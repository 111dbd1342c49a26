#!/bin/sh
# Runs a shell command as the phone's adbd shell would: in a mount namespace whose root is this
# machine's, with /system being this folder (so /system/bin holds the stand-in device commands) and
# /data the device's data folder ($CONTROL_DEVICE_DATA). The machine's own files are untouched.
# Usage: run-in-device.sh '<command>'
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=${CONTROL_DEVICE_DATA:?set CONTROL_DEVICE_DATA to the device data folder}
root="$data/../root"
mkdir -p "$root/system" "$root/data" "$data/local/tmp"
exec unshare --mount --propagation private sh -c '
  root=$1 data=$2 system=$3 cmd=$4
  for d in /*; do
    n=${d#/}
    case "$n" in system|data) continue ;; esac
    if [ -L "$d" ]; then ln -sfn "$(readlink "$d")" "$root/$n"
    elif [ -d "$d" ]; then mkdir -p "$root/$n"; mount --rbind "$d" "$root/$n"; fi
  done
  mount --bind "$system" "$root/system"
  mount --bind "$data" "$root/data"
  cd /
  exec chroot "$root" /usr/bin/env PATH=/system/bin:/usr/bin:/bin /bin/sh -c "$cmd"
' sh "$root" "$data" "$here" "$1"
