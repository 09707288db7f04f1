# Part of the Windows command stand-ins in stubs/ (see README): reads this machine's process
# table from /proc for tasklist, taskkill and the PowerShell process scan.
import os


def running_processes():
    """(pid, name, parent pid, resident KiB) of each live process; zombies count as ended."""
    result = []
    for entry in os.listdir("/proc"):
        if not entry.isdigit():
            continue
        try:
            with open(f"/proc/{entry}/stat") as f:
                stat = f.read()
            with open(f"/proc/{entry}/statm") as f:
                pages = int(f.read().split()[1])
        except (OSError, IndexError, ValueError):
            continue
        name = stat[stat.index("(") + 1:stat.rindex(")")]
        fields = stat[stat.rindex(")") + 2:].split()
        if fields[0] in "ZX":
            continue
        result.append((int(entry), name, int(fields[1]), pages * os.sysconf("SC_PAGE_SIZE") // 1024))
    return sorted(result)
