// Stand-in for the messenger's backend server (REST, socket.io, its SMS gateway and its Firebase
// pushes), which is not part of this project; used by the tests and for local runs.
// Written from what the app's client code sends and reads (see shared PROTOCOL notes).
// State is kept in memory only. Start: `PORT=5533 node server.js` (PORT=0 picks a free port);
// once listening it prints one line `LISTENING <port>` to stdout.
// Routes of its own, never called by the app:
//   GET /stub/sms/:msisdn     last SMS text the gateway sent to that number
//   GET /stub/push/:token     pushes recorded for that device token; DELETE clears them
'use strict';

const http = require('http');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const socketIo = require('socket.io');

// ------------------------------------------------------------------ state (memory only)

const users = new Map();          // msisdn -> user
const avatars = new Map();        // avatar token -> msisdn
const logins = new Map();         // msisdn -> { code, verified, uuid } while signing in
const smsOutbox = new Map();      // msisdn -> last SMS text sent by the gateway
const groups = new Map();         // group id (digits, as string) -> group
const messages = [];              // every message, in the order the server took them
const messagesById = new Map();
const sentByRef = new Map();      // sender msisdn + "/" + client temp id r -> message
const mediaFiles = new Map();     // relative path -> { bytes, type }
const pushes = new Map();         // device token -> [ { data: "<json>" } ]
const socketsOf = new Map();      // msisdn -> Set of sockets
let nextUserId = 1;
let nextGroupId = 1;
let idCounter = crypto.randomInt(0xffffff);

const VERSION_CODES = { critical: 1, latest: 67 };
const MEDIA = {
    photo: { mType: 1, ext: 'jpg', type: 'image/jpeg' },
    video: { mType: 4, ext: 'mp4', type: 'video/mp4', pathKey: 'pathVideo' },
    audio: { mType: 5, ext: 'mp3', type: 'audio/mpeg', pathKey: 'pathAudio' },
};
const ROLE = { OWNER: 2, ADMIN: 1, MEMBER: 0, LEFT: -1 };

// ------------------------------------------------------------------ helpers

function ok(payload) {
    return { success: true, payload: payload || {} };
}

function fail(code, message) {
    return { success: false, error: { code: code, message: message } };
}

function now() {
    return new Date().toISOString();
}

// 24 hex digits: seconds, random, counter; file- and URL-safe, never a 13-digit temp id
function newId() {
    const seconds = Math.floor(Date.now() / 1000).toString(16).padStart(8, '0');
    idCounter = (idCounter + 1) & 0xffffff;
    return seconds + crypto.randomBytes(5).toString('hex') + idCounter.toString(16).padStart(6, '0');
}

function str(value) {
    return value === undefined || value === null ? '' : String(value).trim();
}

function digits(value) {
    return str(value).replace(/\D/g, '');
}

// form lists come as name[0], name[1]...; qs gives an array, or an object for big indices
function list(value) {
    if (Array.isArray(value)) return value;
    if (value && typeof value === 'object') return Object.values(value);
    return value === undefined || value === null || value === '' ? [] : [value];
}

// "data:image/png;base64,...." (or bare base64) -> bytes, or null when empty
function decodePicture(value) {
    const text = str(value);
    if (!text) return null;
    const match = /^data:[^,]*;base64,([\s\S]*)$/.exec(text);
    const bytes = Buffer.from(match ? match[1] : text, 'base64');
    return bytes.length ? bytes : null;
}

function conversationId(target, a, b) {
    if (target === 'group') return String(b);
    return a < b ? a + '_' + b : b + '_' + a;
}

function isOnline(msisdn) {
    const set = socketsOf.get(msisdn);
    return !!set && set.size > 0;
}

function emitTo(msisdn, event, data) {
    const set = socketsOf.get(msisdn);
    if (!set) return;
    for (const socket of set) socket.emit(event, data);
}

function bindSocket(socket, msisdn) {
    if (socket.msisdn === msisdn) return;
    unbindSocket(socket);
    socket.msisdn = msisdn;
    if (!socketsOf.has(msisdn)) socketsOf.set(msisdn, new Set());
    socketsOf.get(msisdn).add(socket);
}

function unbindSocket(socket) {
    const msisdn = socket.msisdn;
    if (!msisdn) return;
    socket.msisdn = null;
    const set = socketsOf.get(msisdn);
    if (!set) return;
    set.delete(socket);
    if (set.size === 0) {
        socketsOf.delete(msisdn);
        const user = users.get(msisdn);
        if (user) user.lastSeen = now();
    }
}

// ------------------------------------------------------------------ push (Firebase stand-in)

// Records what the backend would send through Firebase: the data map FirebaseMessageService
// reads, whose "data" entry is the JSON string {"action":..., "payload":{...}}.
function recordPush(msisdn, action, payload) {
    const user = users.get(msisdn);
    if (!user || !user.fbToken) return;
    if (!pushes.has(user.fbToken)) pushes.set(user.fbToken, []);
    pushes.get(user.fbToken).push({ data: JSON.stringify({ action: action, payload: payload }) });
}

// ------------------------------------------------------------------ SMS gateway stand-in

function sendSms(msisdn, text) {
    smsOutbox.set(msisdn, text);
}

// ------------------------------------------------------------------ users

function blockStatus(me, other) {
    if (me.blocked.has(other.msisdn)) return 1;     // I blocked him
    if (other.blocked.has(me.msisdn)) return 0;     // he blocked me
    return -1;
}

function setAvatar(user, bytes) {
    if (user.avatar) avatars.delete(user.avatar);
    user.avatar = '';
    user.avatarBytes = null;
    if (bytes) {
        user.avatar = newId();
        user.avatarBytes = bytes;
        avatars.set(user.avatar, user.msisdn);
    }
}

// REST: msisdn form field + Authorization header; answers 991 / 992 itself
function authUser(req, res, msisdn) {
    const user = users.get(msisdn === undefined ? str(req.body.msisdn).replace('+', '') : msisdn);
    if (!user) {
        res.json(fail(991, 'user not exist in DB'));
        return null;
    }
    if (!user.uuid || req.get('Authorization') !== user.uuid) {
        res.json(fail(992, 'uuid is wrong for this user'));
        return null;
    }
    return user;
}

// ------------------------------------------------------------------ messages

function createMessage(fields) {
    const message = {
        _id: fields.id || newId(),
        con_id: conversationId(fields.target, fields.from, fields.to),
        from: fields.from,
        to: String(fields.to),
        m_type: fields.mType,
        target: fields.target,
        message: fields.text,
        message_time: now(),
        reply: fields.reply || '0',
        audience: new Set(fields.audience),
        readBy: new Set(),
        deletedBy: new Set(),
        file: fields.file || null,
    };
    messages.push(message);
    messagesById.set(message._id, message);
    return message;
}

// status as the viewer's client reads it (see SocketUtils.parseNewMessage / parseIsSeen):
// the sender gets [0] while unread, the readers' msisdns once read; a receiver gets [himself]
// once he has read it, else [0]
function statusFor(message, viewer) {
    if (message.m_type === 2) return [viewer];
    if (viewer !== message.from) return message.readBy.has(viewer) ? [viewer] : [0];
    return isReadForSender(message) ? visibleReaders(message) : [0];
}

function visibleReaders(message) {
    return [...message.readBy].filter((msisdn) => {
        const reader = users.get(msisdn);
        return message.target === 'group' || (reader && reader.seen === 1);
    });
}

function isReadForSender(message) {
    if (message.target === 'direct') return visibleReaders(message).length > 0;
    const others = [...message.audience].filter((msisdn) => msisdn !== message.from);
    return others.length > 0 && others.every((msisdn) => message.readBy.has(msisdn));
}

function wire(message, viewer) {
    return {
        _id: message._id,
        con_id: message.con_id,
        from: message.from,
        to: message.to,
        m_type: message.m_type,
        target: message.target,
        message: message.message,
        message_time: message.message_time,
        reply: message.reply,
        status: statusFor(message, viewer),
        delete: message.deletedBy.has(viewer) ? [viewer] : [],
    };
}

function deliver(message, exceptMsisdn) {
    for (const msisdn of message.audience) {
        if (msisdn !== exceptMsisdn) emitTo(msisdn, 'newMessage', ok(wire(message, msisdn)));
    }
}

function pushNewMessage(message) {
    const group = message.target === 'group' ? groups.get(message.to) : null;
    for (const msisdn of message.audience) {
        if (msisdn === message.from || isOnline(msisdn)) continue;
        const member = group && group.members.get(msisdn);
        if (member && member.mute === 1) continue;
        recordPush(msisdn, 'NewMessage', {
            target: message.target,
            to: message.to,
            from: message.from,
            date: message.message_time,
            message: message.message,
        });
    }
}

// A message sent by a user (socket sendMessage or upload/*). A blocked direct message, or one
// to a paused group or by someone who is not an active member, is kept for the sender only.
function postMessage(sender, fields) {
    const target = fields.target === 'group' ? 'group' : 'direct';
    const to = str(fields.Omsisdn);
    let audience = [sender.msisdn];
    if (target === 'group') {
        const group = groups.get(to);
        const member = group && group.members.get(sender.msisdn);
        if (group && member && member.role >= ROLE.MEMBER && group.status === 0) audience = activeMembers(group);
    } else {
        const other = users.get(to);
        if (!other || blockStatus(sender, other) === -1) audience = [sender.msisdn, to];
    }
    const message = createMessage({
        id: fields.id, from: sender.msisdn, to: to, target: target, mType: fields.mType,
        text: fields.text, reply: fields.reply, audience: audience, file: fields.file,
    });
    deliver(message, sender.msisdn);
    pushNewMessage(message);
    return message;
}

function conversationMessages(user, omsisdn, target) {
    const conId = conversationId(target, user.msisdn, str(omsisdn));
    return messages.filter((m) => m.con_id === conId && m.target === target && m.audience.has(user.msisdn));
}

// messages after the client's last known id; an unknown id or 0 gives all
function messagesAfter(list, lastId) {
    const index = list.findIndex((m) => m._id === str(lastId));
    return index < 0 ? list : list.slice(index + 1);
}

function chatList(user) {
    const chats = new Map();
    for (const m of messages) {
        if (m.target !== 'direct' || !m.audience.has(user.msisdn)) continue;
        const peer = m.from === user.msisdn ? m.to : m.from;
        chats.delete(peer);
        chats.set(peer, { from: m.from, to: m.to, target: 'direct' });
    }
    const result = [...chats.values()].reverse();
    for (const group of groups.values()) {
        if (group.members.has(user.msisdn)) result.push({ from: user.msisdn, to: group.id, target: 'group' });
    }
    return result;
}

// ------------------------------------------------------------------ groups

function activeMembers(group) {
    return [...group.members.entries()].filter(([, m]) => m.role >= ROLE.MEMBER).map(([msisdn]) => msisdn);
}

function roleOf(group, msisdn) {
    const member = group && group.members.get(msisdn);
    return member ? member.role : ROLE.LEFT;
}

function groupWire(group) {
    return {
        chatGroupId: group.id,
        chatGroupStatus: group.status,
        chatGroupName: group.name,
        chatGroupAvatarToken: group.avatarToken,
        users: [...group.members.entries()].map(([msisdn, member]) => {
            const user = users.get(msisdn);
            return {
                msisdn: msisdn,
                name: user ? user.name : '',
                avatar: user ? user.avatar : '',
                player_status: member.role,
                mute: member.mute,
            };
        }),
    };
}

// group event shown in the chat (m_type 2); extra msisdns (removed or leaving) see it too
function systemMessage(group, actor, action, payload, extra) {
    const audience = activeMembers(group).concat(extra || []);
    const message = createMessage({
        from: actor, to: group.id, target: 'group', mType: 2,
        text: JSON.stringify({ action: action, payload: payload }), reply: '0', audience: audience,
    });
    deliver(message, null);
    return message;
}

function pushToMembers(group, except, action, payload) {
    for (const msisdn of activeMembers(group)) {
        if (!except.includes(msisdn)) recordPush(msisdn, action, payload);
    }
}

// ------------------------------------------------------------------ HTTP app

const app = express();
app.use(express.urlencoded({ extended: true, limit: '50mb', parameterLimit: 10000 }));
const multipart = multer({ storage: multer.memoryStorage(), limits: { fileSize: 200 * 1024 * 1024 } }).any();

app.post('/versionCode', (req, res) => {
    res.json({
        status: true,
        payload: {
            criticalVersionResponseCode: VERSION_CODES.critical,
            latestVersionResponseCode: VERSION_CODES.latest,
        },
    });
});

app.get('/users/terms', (req, res) => {
    res.type('html').send('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Terms of use</title></head>'
        + '<body><h1>Terms of use</h1><p>By using this messenger you agree to use it lawfully, '
        + 'to keep your sign-in code to yourself, and that messages are delivered as they are sent.</p>'
        + '</body></html>');
});

// ---- sign-in

app.post('/users/msisdnVerify', (req, res) => {
    const msisdn = str(req.body.msisdn).replace('+', '');
    if (!msisdn) return res.json(fail(1, 'msisdn format undefined'));
    if (!/^[1-9][0-9]{6,14}$/.test(msisdn)) return res.json(fail(2, 'msisdn not valid'));
    const code = String(crypto.randomInt(10000)).padStart(4, '0');
    logins.set(msisdn, { code: code, verified: false, uuid: null });
    sendSms(msisdn, 'Your code: ' + code);
    res.json(ok({ message: 'SMS code sent', code: 100 }));
});

app.post('/users/smsCodeVerify', (req, res) => {
    const msisdn = str(req.body.msisdn).replace('+', '');
    const login = logins.get(msisdn);
    if (!login || login.verified) return res.json(fail(106, 'no SMS code was sent to this msisdn'));
    if (str(req.body.smsCode) !== login.code) return res.json(ok({ smsCode: false, code: 107 }));
    const user = users.get(msisdn);
    const uuid = crypto.randomUUID();
    if (user) {
        logins.delete(msisdn);
        // a new sign-in makes the old uuid invalid; the old device is told to log out
        user.uuid = uuid;
        for (const socket of [...(socketsOf.get(msisdn) || [])]) {
            socket.emit('newDeviceConnected');
            unbindSocket(socket);
        }
    } else {
        login.verified = true;
        login.uuid = uuid;
    }
    res.json(ok({ smsCode: true, code: 101, registered: !!user, uuid: uuid }));
});

app.post('/users/register', (req, res) => {
    const msisdn = str(req.body.msisdn).replace('+', '');
    const login = logins.get(msisdn);
    if (!login || !login.verified || users.has(msisdn)) return res.json(fail(106, 'SMS code not verified'));
    logins.delete(msisdn);
    const user = {
        id: nextUserId++, msisdn: msisdn, uuid: login.uuid, name: str(req.body.username), avatar: '',
        avatarBytes: null, mood: '', typing: 1, seen: 1, lastOnline: 1, lastSeen: now(),
        fbToken: null, blocked: new Set(),
    };
    users.set(msisdn, user);
    setAvatar(user, decodePicture(req.body.picture));
    res.json(ok({ code: 102, uuid: user.uuid }));
});

app.post('/users/myData', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    res.json(ok({
        code: 103, ID: user.id, MSISDN: user.msisdn, UUID: user.uuid, NAME: user.name, AVATAR: user.avatar,
        MOOD_MESSAGE: user.mood, TYPING: user.typing, SEEN: user.seen, LAST_ONLINE: user.lastOnline,
    }));
});

app.post('/users/opponentData', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const other = users.get(str(req.body.Omsisdn));
    if (!other) return res.json(fail(131, 'opponent is not registered'));
    res.json(ok({
        code: 130, ID: other.id, BLOCK: blockStatus(user, other), MSISDN: other.msisdn, NAME: other.name,
        AVATAR: other.avatar, MOOD_MESSAGE: other.mood,
    }));
});

app.post('/users/setFirebaseID', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const token = str(req.body.fb_id);
    if (!token) return res.json(fail(300, 'fb_id undefined'));
    for (const other of users.values()) {
        if (other.fbToken === token) other.fbToken = null;     // a device belongs to one user
    }
    user.fbToken = token;
    res.json(ok({ message: 'firebase id set' }));
});

app.post('/users/logout', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    user.uuid = null;
    user.fbToken = null;
    for (const socket of [...(socketsOf.get(user.msisdn) || [])]) unbindSocket(socket);
    res.json(ok({ message: 'logged out' }));
});

// ---- users' settings and profile

app.post('/chat/block', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const other = users.get(str(req.body.Omsisdn));
    if (!other) return res.json(fail(300, 'opponent undefined'));
    const block = str(req.body.block);
    if (block === '1') {
        if (user.blocked.has(other.msisdn)) return res.json(ok({ message: 'user already blocked', code: 120 }));
        user.blocked.add(other.msisdn);
        return res.json(ok({ message: 'user blocked', code: 121 }));
    }
    if (block === '2') {
        user.blocked.delete(other.msisdn);
        return res.json(ok({ message: 'user unblocked', code: 122 }));
    }
    res.json(fail(300, 'unknown block value'));
});

app.post('/chat/chatSettings', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const keys = { SEEN: 'seen', TYPING: 'typing', LAST_ONLINE: 'lastOnline' };
    const key = keys[str(req.body.setting)];
    const status = str(req.body.status);
    if (!key || (status !== '0' && status !== '1')) return res.json(fail(535, 'unknown setting or status'));
    user[key] = Number(status);
    res.json(ok({ code: 534, message: 'setting changed' }));
});

app.post('/chat/updateProfile', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const name = str(req.body.name);
    if (name) user.name = name;
    if (req.body.picture !== undefined) setAvatar(user, decodePicture(req.body.picture));
    res.json(ok({ message: 'profile updated', NAME: user.name, AVATAR: user.avatar }));
});

// ---- messages

app.post('/chat/getNewMessages', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const target = str(req.body.target) === 'group' ? 'group' : 'direct';
    const found = messagesAfter(conversationMessages(user, req.body.Omsisdn, target), req.body.m_id);
    res.json(ok({ result: found.map((m) => wire(m, user.msisdn)) }));
});

app.post('/chat/deleteMessage', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    if (!str(req.body.Omsisdn)) return res.json(fail(300, 'opponent undefined'));
    const forBoth = str(req.body.opponent) === '1';
    const removed = new Map();      // recipient msisdn -> ids removed for him
    for (const id of list(req.body.m_id).map(str)) {
        const message = messagesById.get(id);
        if (!message || !message.audience.has(user.msisdn)) continue;     // e.g. a never-sent temp id
        if (forBoth && message.from === user.msisdn) {
            if (message.m_type === 10) continue;
            message.m_type = 10;
            message.message = '';
            if (message.file) mediaFiles.delete(message.file);
            message.file = null;
            for (const msisdn of message.audience) {
                if (msisdn === user.msisdn) continue;
                if (!removed.has(msisdn)) removed.set(msisdn, []);
                removed.get(msisdn).push(message._id);
            }
        } else {
            message.deletedBy.add(user.msisdn);
        }
    }
    for (const [msisdn, ids] of removed) {
        recordPush(msisdn, 'DeletedMessage', { from: Number(user.msisdn), message_id: ids });
    }
    res.json(ok({ message: 'messages deleted' }));
});

// ---- groups

// loads the group and the caller's role; answers errorCode itself when the group is unknown
function groupFor(req, res, errorCode) {
    const group = groups.get(str(req.body.chat_group_id));
    if (!group) {
        res.json(fail(errorCode, 'group not exist'));
        return null;
    }
    return group;
}

app.post('/chat/createGroup', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const name = str(req.body.g_name);
    if (!name) return res.json(fail(502, 'group name undefined'));
    const group = {
        id: String(nextGroupId++), name: name, status: 0, avatarToken: 0, photoVersion: 0, photo: null,
        members: new Map([[user.msisdn, { role: ROLE.OWNER, mute: 0 }]]),
    };
    for (const msisdn of list(req.body.u_MSISDN).map(digits)) {
        if (users.has(msisdn) && !group.members.has(msisdn)) group.members.set(msisdn, { role: ROLE.MEMBER, mute: 0 });
    }
    const photo = decodePicture(req.body.picture);
    if (photo) {
        group.photo = photo;
        group.avatarToken = ++group.photoVersion;
    }
    groups.set(group.id, group);
    systemMessage(group, user.msisdn, 'CreateGroup', { msisdn: user.msisdn, chatGroupName: name });
    pushToMembers(group, [user.msisdn], 'CreateGroup', { chatGroupId: group.id });
    res.json(ok({ code: 503, chatGroupId: group.id, chatGroupName: group.name }));
});

app.post('/chat/groupDetails', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 513);
    if (!group) return;
    if (!group.members.has(user.msisdn)) return res.json(fail(513, 'group not exist'));
    res.json(ok(groupWire(group)));
});

app.post('/chat/renameGroupName', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 504);
    if (!group) return;
    const name = str(req.body.new_g_name);
    if (roleOf(group, user.msisdn) < ROLE.ADMIN || !name) return res.json(fail(504, 'you can not rename this group'));
    group.name = name;
    systemMessage(group, user.msisdn, 'ChangeGroupName', { msisdn: user.msisdn, chatGroupName: name });
    res.json(ok({ message: 'group renamed' }));
});

app.post('/chat/addGroupPhoto', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 300);
    if (!group) return;
    const photo = decodePicture(req.body.picture);
    if (!photo) return res.json(fail(300, 'picture undefined'));
    if (roleOf(group, user.msisdn) < ROLE.ADMIN) return res.json(fail(526, 'you can not change the photo'));
    // a new token for every photo, so the app's photo URL changes with it
    group.photo = photo;
    group.avatarToken = ++group.photoVersion;
    systemMessage(group, user.msisdn, 'AddGroupPhoto', { msisdn: user.msisdn });
    res.json(ok({ message: 'group photo changed', chatGroupAvatarToken: group.avatarToken }));
});

app.post('/chat/removeGroupPhoto', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 526);
    if (!group) return;
    if (roleOf(group, user.msisdn) < ROLE.ADMIN) return res.json(fail(526, 'you can not remove the photo'));
    group.photo = null;
    group.avatarToken = 0;
    res.json(ok({ code: 565, message: 'group photo removed' }));
});

app.post('/chat/addUser', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 504);
    if (!group) return;
    const added = digits(req.body.added_MSISDN);
    if (roleOf(group, user.msisdn) < ROLE.ADMIN || !users.has(added)) return res.json(fail(504, 'you can not add user'));
    if (roleOf(group, added) >= ROLE.MEMBER) return res.json(fail(505, 'user exist in group'));
    group.members.set(added, { role: ROLE.MEMBER, mute: 0 });
    systemMessage(group, user.msisdn, 'AddUser', { added_msisdn: added });
    pushToMembers(group, [user.msisdn], 'AddUser', { chatGroupId: group.id });
    res.json(ok({ message: 'user added' }));
});

app.post('/chat/removeUser', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 525);
    if (!group) return;
    const removed = str(req.body.removed_msisdn);
    const actorRole = roleOf(group, user.msisdn);
    if (actorRole < ROLE.ADMIN) return res.json(fail(526, 'you can not remove user'));
    const removedRole = roleOf(group, removed);
    if (removedRole < ROLE.MEMBER) return res.json(fail(527, 'users are not in same group'));
    if (removedRole === ROLE.OWNER || removed === user.msisdn) return res.json(fail(526, 'you can not remove user'));
    group.members.get(removed).role = ROLE.LEFT;
    systemMessage(group, user.msisdn, 'RemoveUser', { removed_msisdn: removed }, [removed]);
    pushToMembers(group, [user.msisdn], 'RemoveUser', { chatGroupId: group.id });
    recordPush(removed, 'RemoveUser', { chatGroupId: group.id });
    res.json(ok({ message: 'user removed' }));
});

app.post('/chat/makeAdmin', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 525);
    if (!group) return;
    const other = str(req.body.make_adm_msisdn);
    const status = str(req.body.status);
    const actorRole = roleOf(group, user.msisdn);
    const otherRole = roleOf(group, other);
    if (otherRole < ROLE.MEMBER || (status !== '1' && status !== '0')) return res.json(fail(525, 'user is not in group'));
    if (status === '1') {
        if (actorRole < ROLE.ADMIN || otherRole !== ROLE.MEMBER) return res.json(fail(516, 'you can not set admin or user already admin'));
        group.members.get(other).role = ROLE.ADMIN;
        systemMessage(group, user.msisdn, 'SetAdmin', { admin_msisdn: other });
    } else {
        if (actorRole < ROLE.ADMIN || otherRole !== ROLE.ADMIN) return res.json(fail(518, 'you can not remove this user from admin'));
        group.members.get(other).role = ROLE.MEMBER;
        systemMessage(group, user.msisdn, 'RemoveAdmin', { removed_msisdn: other });
    }
    res.json(ok({ message: 'admin status changed' }));
});

app.post('/chat/transferOwner', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 536);
    if (!group) return;
    const other = str(req.body.Omsisdn);
    if (roleOf(group, user.msisdn) !== ROLE.OWNER || roleOf(group, other) < ROLE.MEMBER || other === user.msisdn) {
        return res.json(fail(536, 'you are not owner'));
    }
    group.members.get(user.msisdn).role = ROLE.ADMIN;
    group.members.get(other).role = ROLE.OWNER;
    res.json(ok({ message: 'owner changed' }));
});

app.post('/chat/leaveGroup', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 571);
    if (!group) return;
    const role = roleOf(group, user.msisdn);
    if (role < ROLE.MEMBER) return res.json(fail(571, 'you already left this group'));
    const others = activeMembers(group).filter((msisdn) => msisdn !== user.msisdn);
    if (others.length === 0) return res.json(fail(570, 'you are the last member'));
    group.members.get(user.msisdn).role = ROLE.LEFT;
    if (role === ROLE.OWNER) {
        // the oldest admin, else the oldest member, becomes owner
        const heir = others.find((msisdn) => roleOf(group, msisdn) === ROLE.ADMIN) || others[0];
        group.members.get(heir).role = ROLE.OWNER;
    }
    systemMessage(group, user.msisdn, 'LeaveGroup', { msisdn: user.msisdn }, [user.msisdn]);
    res.json(ok({ message: 'you left the group' }));
});

app.post('/chat/mute', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 526);
    if (!group) return;
    const status = str(req.body.status);
    if (roleOf(group, user.msisdn) < ROLE.MEMBER) return res.json(fail(526, 'you are not in this group'));
    if (status !== '1' && status !== '0') return res.json(fail(514, 'unknown status id'));
    group.members.get(user.msisdn).mute = Number(status);
    res.json(ok({ code: 514, muteStatus: Number(status) }));
});

app.post('/chat/pause', (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const group = groupFor(req, res, 526);
    if (!group) return;
    const status = str(req.body.status);
    if (roleOf(group, user.msisdn) !== ROLE.OWNER) return res.json(fail(510, 'you are not owner'));
    if (status !== '1' && status !== '0') return res.json(fail(526, 'unknown status'));
    group.status = Number(status);
    systemMessage(group, user.msisdn, 'PauseGroup', { msisdn: user.msisdn, chatGroupStatus: status });
    pushToMembers(group, [user.msisdn], 'PauseGroup', { chatGroupId: group.id, chatGroupStatus: group.status });
    res.json(ok({ code: 511, groupStatus: group.status }));
});

// ---- uploads: text parts msisdn, Omsisdn, target (reply optional), one file part named after
// the sender's msisdn

app.post('/upload/:kind(photo|audio|video)', multipart, (req, res) => {
    const user = authUser(req, res);
    if (!user) return;
    const files = req.files || [];
    const file = files.find((f) => f.fieldname === user.msisdn) || files[0];
    if (!file || !file.buffer.length) return res.json(fail(0, 'no file uploaded'));
    if (!str(req.body.Omsisdn)) return res.json(fail(0, 'opponent undefined'));
    const media = MEDIA[req.params.kind];
    const id = newId();
    const path = 'media/' + req.params.kind + '/' + id + '.' + media.ext;
    mediaFiles.set(path, { bytes: file.buffer, type: media.type });
    const message = postMessage(user, {
        id: id, Omsisdn: req.body.Omsisdn, target: str(req.body.target), mType: media.mType, text: path,
        reply: str(req.body.reply) || '0', file: path,
    });
    const payload = wire(message, user.msisdn);
    if (media.pathKey) payload[media.pathKey] = path;
    res.json(ok(payload));
});

// ---- downloads: /chat/get*/<my msisdn>/<uuid>/...; the video and audio paths a message carries

function downloadAuth(req, res) {
    const user = users.get(req.params.msisdn);
    if (!user) {
        res.status(403).json(fail(991, 'user not exist in DB'));
        return null;
    }
    if (!user.uuid || req.params.uuid !== user.uuid) {
        res.status(403).json(fail(992, 'uuid is wrong for this user'));
        return null;
    }
    return user;
}

function notFound(res) {
    res.status(404).json(fail(404, 'not found'));
}

app.get('/chat/getPhoto/:msisdn/:uuid/:id', (req, res) => {
    const user = downloadAuth(req, res);
    if (!user) return;
    const message = messagesById.get(req.params.id);
    const file = message && message.audience.has(user.msisdn) && message.file && mediaFiles.get(message.file);
    if (!file) return notFound(res);
    res.type(file.type).send(file.bytes);
});

app.get('/chat/getAvatar/:msisdn/:uuid/:avatar', (req, res) => {
    if (!downloadAuth(req, res)) return;
    const owner = users.get(avatars.get(req.params.avatar));
    if (!owner || !owner.avatarBytes) return notFound(res);
    res.type('image/jpeg').send(owner.avatarBytes);
});

// the app asks with and without ".png" after the token
app.get('/chat/getGroupPhoto/:msisdn/:uuid/:groupId/:token', (req, res) => {
    const user = downloadAuth(req, res);
    if (!user) return;
    const group = groups.get(req.params.groupId);
    if (!group || !group.members.has(user.msisdn) || !group.photo) return notFound(res);
    res.type('image/jpeg').send(group.photo);
});

app.get('/media/:kind/:file', (req, res) => {
    const file = mediaFiles.get('media/' + req.params.kind + '/' + req.params.file);
    if (!file) return notFound(res);
    res.type(file.type).send(file.bytes);
});

// ---- the stand-in's own routes

app.get('/stub/sms/:msisdn', (req, res) => {
    const msisdn = req.params.msisdn;
    if (!smsOutbox.has(msisdn)) return res.status(404).json({ msisdn: msisdn, text: null });
    res.json({ msisdn: msisdn, text: smsOutbox.get(msisdn) });
});

app.get('/stub/push/:token', (req, res) => {
    res.json(pushes.get(req.params.token) || []);
});

app.delete('/stub/push/:token', (req, res) => {
    const cleared = (pushes.get(req.params.token) || []).length;
    pushes.delete(req.params.token);
    res.json({ token: req.params.token, cleared: cleared });
});

// errors the app must still read as an envelope (body too large, bad multipart...)
app.use((err, req, res, next) => {     // eslint-disable-line no-unused-vars
    process.stderr.write('request error: ' + (err && err.stack || err) + '\n');
    res.status(200).json(fail(0, String(err && err.message || err)));
});

// ------------------------------------------------------------------ socket.io

const server = http.createServer(app);
const io = socketIo(server, { serveClient: false });

function parse(data) {
    if (typeof data === 'string') {
        try {
            return JSON.parse(data);
        } catch (e) {
            return {};
        }
    }
    return data || {};
}

// every emit but connectionData carries msisdn + uuid; a bad one is answered on replyEvent
function authSocket(socket, data, replyEvent) {
    const user = users.get(str(data.msisdn));
    if (!user) {
        socket.emit(replyEvent, fail(991, 'user not exist in DB'));
        return null;
    }
    if (!user.uuid || str(data.uuid) !== user.uuid) {
        socket.emit(replyEvent, fail(992, 'uuid is wrong for this user'));
        return null;
    }
    bindSocket(socket, user.msisdn);
    return user;
}

io.on('connection', (socket) => {
    // handlers run guarded: one bad emit must not stop the server
    function on(event, replyEvent, handler) {
        socket.on(event, (raw) => {
            try {
                const data = parse(raw);
                const user = authSocket(socket, data, replyEvent);
                if (user) handler(user, data);
            } catch (e) {
                process.stderr.write('socket ' + event + ': ' + e.stack + '\n');
            }
        });
    }

    socket.emit('userOnline');

    socket.on('connectionData', (raw) => {
        const msisdn = str(typeof raw === 'object' && raw ? raw.msisdn : raw);
        const user = users.get(msisdn);
        if (!user || !user.uuid) return;
        bindSocket(socket, msisdn);
        socket.emit('userRegistered');
    });

    socket.on('disconnect', () => unbindSocket(socket));

    on('getChatList', 'chatList', (user) => {
        socket.emit('chatList', ok({ result: chatList(user) }));
    });

    on('getNewMessages', 'Messages', (user, data) => {
        const target = str(data.target) === 'group' ? 'group' : 'direct';
        const found = messagesAfter(conversationMessages(user, data.Omsisdn, target), data.id);
        socket.emit('Messages', ok({ result: found.map((m) => wire(m, user.msisdn)) }));
    });

    on('sendMessage', 'newMessage', (user, data) => {
        const ref = str(data.r);
        let message = ref ? sentByRef.get(user.msisdn + '/' + ref) : null;
        if (!message) {
            const text = data.message !== null && typeof data.message === 'object'
                ? JSON.stringify(data.message) : str(data.message);
            message = postMessage(user, {
                Omsisdn: data.Omsisdn, target: str(data.target), mType: parseInt(data.m_type, 10) || 0,
                text: text, reply: str(data.reply) || '0',
            });
            if (ref) sentByRef.set(user.msisdn + '/' + ref, message);
        }
        socket.emit('ok', ok({ r: ref, id: message._id, message_time: message.message_time }));
    });

    on('seen', 'seenOK', (user, data) => {
        const message = messagesById.get(str(data.message_id));
        if (message && message.audience.has(user.msisdn) && message.from !== user.msisdn
                && !message.readBy.has(user.msisdn)) {
            message.readBy.add(user.msisdn);
            // read receipt: direct when the reader shares receipts, group once everyone has read
            const due = message.target === 'direct' ? user.seen === 1 : isReadForSender(message);
            if (due) emitTo(message.from, 'seen', ok({ message_id: message._id }));
        }
        socket.emit('seenOK', ok({ message_id: str(data.message_id) }));
    });

    on('isSeen', 'isSeen', (user, data) => {
        const message = messagesById.get(str(data.message_id));
        const status = message && message.audience.has(user.msisdn) ? statusFor(message, user.msisdn) : [0];
        socket.emit('isSeen', ok({ message_id: str(data.message_id), status: status }));
    });

    on('typing', 'typing', (user, data) => {
        const other = users.get(str(data.Omsisdn));
        if (!other || user.typing !== 1 || blockStatus(user, other) !== -1) return;
        emitTo(other.msisdn, 'typing', ok({ id: user.msisdn }));
    });

    on('lastOnline', 'lastOnline', (user, data) => {
        const other = users.get(str(data.Omsisdn));
        let chatStatus = -1;
        let lastOnline = '';
        if (other && other.lastOnline === 1 && blockStatus(user, other) === -1) {
            chatStatus = isOnline(other.msisdn) ? 2 : 1;
            lastOnline = chatStatus === 2 ? now() : other.lastSeen;
        }
        socket.emit('lastOnline', ok({ user_id: str(data.Omsisdn), chat_status: chatStatus, last_online: lastOnline }));
    });

    on('deleteCon', 'refresh', (user, data) => {
        const target = str(data.target) === 'group' ? 'group' : 'direct';
        for (const message of conversationMessages(user, data.Omsisdn, target)) message.deletedBy.add(user.msisdn);
        socket.emit('refresh', ok({ Omsisdn: str(data.Omsisdn), target: target }));
    });

    on('groupDetails', 'groupDetailsReply', (user, data) => {
        const group = groups.get(str(data.chatGroupId));
        if (!group || !group.members.has(user.msisdn)) {
            return socket.emit('groupDetailsReply', fail(513, 'group not exist'));
        }
        socket.emit('groupDetailsReply', ok(groupWire(group)));
    });

    on('isRegistered', 'isRegisteredReply', (user, data) => {
        const seen = new Set();
        const registered = [];
        for (const msisdn of list(data.msisdnArr).map(digits)) {
            const other = users.get(msisdn);
            if (!other || seen.has(msisdn)) continue;
            seen.add(msisdn);
            registered.push({
                ID: other.id, NAME: other.name, MSISDN: other.msisdn, AVATAR: other.avatar,
                blockstatus: blockStatus(user, other),
            });
        }
        socket.emit('isRegisteredReply', ok({ registered_users: registered }));
    });
});

// ------------------------------------------------------------------ start

const port = process.env.PORT === undefined || process.env.PORT === '' ? 5533 : Number(process.env.PORT);
// loopback only: the tests, and an emulator through 10.0.2.2, reach it there
server.listen(port, '127.0.0.1', () => {
    process.stdout.write('LISTENING ' + server.address().port + '\n');
});
