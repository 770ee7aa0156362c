#!/usr/bin/env python3
"""Stand-in for the call server that libcltapi talks to, on loopback only.

Usage: call_server.py PORT [TURN_SERVER]

One line per command from a client: LOGIN user pwd, LOGOUT, MSG peer text, CALL peer, ANSWER,
REJECT, HANGUP. It answers with event lines "<number> <text>", the numbers of RtcService's
EV_ constants: 1 login, 3 call in (caller's id), 4 call established
(turnServer$turnUser$turnPassword), 5 hang-up, 6 P2P message. A refused login and a logout end
the connection, which the client reports as its logout. A user who logs in again
is reached on the newest connection. TURN_SERVER is the TURN address handed
out with each call, by default turn:127.0.0.1:3478.
"""
import secrets
import socketserver
import sys
import threading

EV_LOGIN, EV_CALL_IN, EV_CALL_ESTABLISHED, EV_CALL_HANGUP, EV_P2P_MSG = 1, 3, 4, 5, 6
TURN = (sys.argv[2] if len(sys.argv) > 2 else "turn:127.0.0.1:3478").encode()

users = {}  # user id -> its connection
peers = {}  # user id -> the other side of its call, placed or ringing
lock = threading.Lock()


def send(user, event, text=b""):
    if user in users:
        try:
            users[user].wfile.write(b"%d %s\n" % (event, text))
        except OSError:
            pass


def end_call(user):
    other = peers.pop(user, None)
    if other is not None:
        peers.pop(other, None)
        send(user, EV_CALL_HANGUP)
        send(other, EV_CALL_HANGUP)


class Client(socketserver.StreamRequestHandler):
    def handle(self):
        user = None
        for line in self.rfile:
            command, _, rest = line.rstrip(b"\r\n").partition(b" ")
            with lock:
                if command == b"LOGIN" and user is None:
                    user = rest.partition(b" ")[0]
                    if not user:
                        break
                    users[user] = self
                    print("login", user.decode(errors="replace"), flush=True)
                    send(user, EV_LOGIN, user)
                elif user is None or command == b"LOGOUT":
                    break
                elif command == b"MSG":
                    peer, _, text = rest.partition(b" ")
                    send(peer, EV_P2P_MSG, text)
                elif command == b"CALL":
                    if rest in users and rest != user and rest not in peers and user not in peers:
                        peers[user], peers[rest] = rest, user
                        send(rest, EV_CALL_IN, user)
                    else:
                        send(user, EV_CALL_HANGUP)
                elif command == b"ANSWER" and user in peers:
                    turn = b"$".join([TURN, secrets.token_hex(4).encode(), secrets.token_hex(8).encode()])
                    send(user, EV_CALL_ESTABLISHED, turn)
                    send(peers[user], EV_CALL_ESTABLISHED, turn)
                elif command in (b"REJECT", b"HANGUP"):
                    end_call(user)
        with lock:
            if user is not None and users.get(user) is self:
                end_call(user)
                del users[user]
                print("logout", user.decode(errors="replace"), flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    with Server(("127.0.0.1", int(sys.argv[1])), Client) as server:
        server.serve_forever()
