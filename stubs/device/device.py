#!/usr/bin/env python3
"""Stand-in for the phone's own commands (pm, cmd, settings, dumpsys, service, logcat, svc, am,
getprop, ps), which only a real device has. Each answers from a small state that the commands keep
in $CONTROL_DEVICE_STATE (default /data/local/tmp/device-state.json): installed packages with their
uid, enabled flag, granted permissions and app ops; settings; radios; the background-data and
device-idle lists; and a log that every command writes to, which logcat reads back.
Invoked through the symlinks in bin/, named after the command."""
import fcntl, json, os, subprocess, sys, time

STATE = os.environ.get("CONTROL_DEVICE_STATE", "/data/local/tmp/device-state.json")


def fresh():
    apps = ["app.control.launcher", "com.example.target", "com.android.settings",
            "com.google.android.gms", "com.android.chrome"]
    return {"packages": {p: {"uid": 10100 + i, "enabled": True, "granted": [], "appops": {},
                             "running": True} for i, p in enumerate(apps)},
            "settings": {"global": {"private_dns_mode": "opportunistic", "airplane_mode_on": "0"},
                         "system": {"screen_off_timeout": "60000"}, "secure": {}},
            "radios": {"wifi": "enabled", "data": "enabled", "bluetooth": "enabled", "nfc": "enabled"},
            "restrictBackground": [], "deviceIdleWhitelist": [], "log": [],
            "props": {"ro.build.version.release": "15", "ro.build.version.sdk": "35",
                      "ro.product.model": "Control stand-in phone"}}


def load():
    try:
        with open(STATE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return fresh()


def save(s):
    os.makedirs(os.path.dirname(STATE), exist_ok=True)
    tmp = STATE + ".tmp"
    with open(tmp, "w") as f:
        json.dump(s, f)
    os.replace(tmp, STATE)


def log(s, tag, msg):
    stamp = time.strftime("%m-%d %H:%M:%S", time.localtime()) + ".%03d" % (int(time.time() * 1000) % 1000)
    s["log"] = (s["log"] + ["%s %5d %5d I %s: %s" % (stamp, os.getpid(), os.getpid(), tag, msg)])[-2000:]


def package(s, name):
    p = s["packages"].get(name)
    if p is None:
        raise SystemExit("Error: Unknown package: %s" % name)
    return p


def pm(s, a):
    if a[:1] == ["path"]:
        p = s["packages"].get(a[1])
        if p is None:
            return ""
        # The app's own code is where adbd's caller says it is (the app's class path on this machine).
        path = os.environ.get("CONTROL_APP_CLASSPATH", "").split(":") if a[1] == "app.control.launcher" else []
        return "\n".join("package:" + x for x in ([x for x in path if x] or ["/data/app/%s/base.apk" % a[1]]))
    if a[:1] in (["grant"], ["revoke"]):
        p = package(s, a[1])
        if a[0] == "grant" and a[2] not in p["granted"]:
            p["granted"].append(a[2])
        if a[0] == "revoke" and a[2] in p["granted"]:
            p["granted"].remove(a[2])
        log(s, "PackageManager", "%s %s %s" % (a[0], a[1], a[2]))
        return ""
    if a[:1] in (["enable"], ["disable"]):
        package(s, a[1])["enabled"] = a[0] == "enable"
        log(s, "PackageManager", "%s %s" % (a[0], a[1]))
        return "Package %s new state: %s" % (a[1], "enabled" if a[0] == "enable" else "disabled")
    if a[:2] == ["list", "packages"]:
        return list_packages(s, a[2:])
    raise SystemExit("pm: unknown command %s" % " ".join(a))


def list_packages(s, a):
    show_uid = "-U" in a
    names = [x for x in a if not x.startswith("-")]
    out = []
    for name, p in sorted(s["packages"].items()):
        if names and names[0] not in name:
            continue
        out.append("package:" + name + (" uid:%d" % p["uid"] if show_uid else ""))
    return "\n".join(out)


def cmd(s, a):
    svc, rest = a[0], a[1:]
    if svc == "package":
        if rest[:2] == ["list", "packages"]:
            return list_packages(s, rest[2:])
        if rest[:1] == ["clear"]:
            p = package(s, rest[1])
            p["granted"], p["appops"], p["running"] = [], {}, False
            log(s, "PackageManager", "cleared data of " + rest[1])
            return "Success"
    if svc == "appops":
        p = package(s, rest[1])
        if rest[0] == "get":
            ops = p["appops"]
            return "\n".join("%s: %s" % (k, v) for k, v in sorted(ops.items())) or "No operations."
        if rest[0] == "set":
            p["appops"][rest[2]] = rest[3]
            log(s, "AppOps", "set %s %s %s" % (rest[1], rest[2], rest[3]))
            return ""
    if svc == "activity" and rest[:1] == ["force-stop"]:
        package(s, rest[1])["running"] = False
        log(s, "ActivityManager", "Force stopping " + rest[1])
        return ""
    if svc == "netpolicy":
        uid = int(rest[2])
        lst = s["restrictBackground"]
        if rest[0] == "add" and uid not in lst:
            lst.append(uid)
        if rest[0] == "remove" and uid in lst:
            lst.remove(uid)
        log(s, "NetworkPolicy", "%s restrict-background %d" % (rest[0], uid))
        return ""
    if svc == "deviceidle" and rest[:1] == ["whitelist"]:
        name, lst = rest[1][1:], s["deviceIdleWhitelist"]
        package(s, name)
        if rest[1][0] == "+" and name not in lst:
            lst.append(name)
        if rest[1][0] == "-" and name in lst:
            lst.remove(name)
        return ("Added: " if rest[1][0] == "+" else "Removed: ") + name
    if svc == "connectivity" and rest[:1] == ["airplane-mode"]:
        s["settings"]["global"]["airplane_mode_on"] = "1" if rest[1] == "enable" else "0"
        log(s, "ConnectivityService", "airplane mode " + rest[1])
        return ""
    raise SystemExit("cmd: unknown command %s" % " ".join(a))


def settings(s, a):
    ns = s["settings"].setdefault(a[1], {})
    if a[0] == "put":
        ns[a[2]] = a[3]
        log(s, "SettingsProvider", "put %s %s=%s" % (a[1], a[2], a[3]))
        return ""
    if a[0] == "get":
        return ns.get(a[2], "null")
    raise SystemExit("settings: unknown command")


def dumpsys(s, a):
    live = [(n, p) for n, p in sorted(s["packages"].items()) if p["running"] and p["enabled"]]
    if a[:2] == ["activity", "processes"]:
        return "ACTIVITY MANAGER RUNNING PROCESSES (dumpsys activity processes)\n" + "\n".join(
            "  *APP* UID %d ProcessRecord{%x %d:%s/u0a%d}" % (p["uid"], p["uid"] * 7919, 3000 + i, n, p["uid"] - 10000)
            for i, (n, p) in enumerate(live))
    if a[:2] == ["activity", "services"]:
        return "ACTIVITY MANAGER SERVICES (dumpsys activity services)\n" + "\n".join(
            "  * ServiceRecord{%x u0 %s/.SyncService}" % (p["uid"], n) for n, p in live)
    raise SystemExit("dumpsys: unknown service")


def service(s, a):
    names = ["activity", "package", "settings", "appops", "connectivity", "netpolicy", "deviceidle", "wifi", "bluetooth_manager", "nfc"]
    return "Found %d services:\n" % len(names) + "\n".join("%d\t%s: [android.os.IService]" % (i, n) for i, n in enumerate(names))


def svc(s, a):
    s["radios"][a[0]] = "enabled" if a[1] == "enable" else "disabled"
    log(s, "svc", "%s %s" % (a[0], a[1]))
    return ""


def am(s, a):
    log(s, "ActivityManager", "broadcast " + " ".join(a[1:]))
    return "Broadcasting: Intent { act=%s }\nBroadcast completed: result=0" % (a[a.index("-a") + 1] if "-a" in a else "")


def logcat(s, a):
    n = int(a[a.index("-t") + 1]) if "-t" in a else 2000
    return "\n".join(s["log"][-n:])


def getprop(s, a):
    if not a:
        return "\n".join("[%s]: [%s]" % kv for kv in sorted(s["props"].items()))
    return s["props"].get(a[0], "")


def ps(s, a):
    # The device's processes are this machine's; toybox takes -o fields in capitals, procps in lower case.
    a = [x.lower() if i > 0 and a[i - 1] == "-o" else x for i, x in enumerate(a)]
    return subprocess.run(["/bin/ps"] + a, capture_output=True, text=True).stdout.rstrip("\n")


def main():
    name = os.path.basename(sys.argv[0])
    os.makedirs(os.path.dirname(STATE), exist_ok=True)
    lock = open(STATE + ".lock", "w")
    fcntl.flock(lock, fcntl.LOCK_EX)   # one command at a time changes the state
    s = load()
    out = {"pm": pm, "cmd": cmd, "settings": settings, "dumpsys": dumpsys, "service": service, "svc": svc,
           "am": am, "logcat": logcat, "getprop": getprop, "ps": ps}[name](s, sys.argv[1:])
    save(s)
    if out:
        print(out)


if __name__ == "__main__":
    main()
