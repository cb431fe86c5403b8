#!/bin/sh
# Answers the app's commandline JSON-RPC call: $1 is the Base64 of the request JSON.
# Only QUERY_ACTION gets results (free space of each mounted disk); other methods get an empty reply.
request=$(printf '%s' "$1" | base64 -d 2>/dev/null)
case "$request" in
    *'"method":"QUERY_ACTION"'*) ;;
    *) exit 0 ;;
esac
df -hP | tr -d '"\\' | awk 'NR > 1 && $1 ~ /^\// {
    line = $4 " free of " $2 " on " $6
    printf "%s{\"title\":[{\"value\":\"%s\",\"type\":\"PLAIN_TITLE\"}],\"subtitle\":\"%s\",\"result\":\"%s\",", (n++ ? "," : "["), line, $1, line
    printf "\"callbacks\":[{\"label\":\"Copy\",\"actionMethod\":\"COPY_RESULT\",\"result\":\"%s\"}]}", line
} END { if (n) print "]" }'
