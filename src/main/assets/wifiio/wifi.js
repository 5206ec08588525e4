// Shared script of the WiFi transfer pages: the folder listing (POST <dir>?0.123456789 answers
// XML), and the delete (act=1), new folder (act=2) and rename (act=3) requests, names in Base64.
function here() {
    var p = location.pathname;
    return p.charAt(p.length - 1) == '/' ? p : p + '/';
}
function url(path) {
    return path.split('/').map(encodeURIComponent).join('/');
}
function b64(s) {
    return encodeURIComponent(btoa(unescape(encodeURIComponent(s))));
}
function act(n, name, rename) {
    var x = new XMLHttpRequest();
    x.open('POST', here(), true);
    x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    x.onload = list;
    x.send('act=' + n + '&filename=' + b64(name) + '&temprenamedata=' + (rename ? b64(rename) : ''));
}
function del(name) {
    if (confirm('删除 ' + name + '？')) act(1, name);
}
function ren(name) {
    var to = prompt('新名称', name);
    if (to && to != name) act(3, name, to);
}
function mkdir() {
    var name = document.getElementById('folder').value;
    if (name) act(2, name);
}
function link(text, href, onclick) {
    var a = document.createElement('a');
    a.appendChild(document.createTextNode(text));
    a.href = href || '#';
    if (onclick) a.onclick = function () { onclick(); return false; };
    return a;
}
function cell(tr, child) {
    var td = document.createElement('td');
    if (child) td.appendChild(typeof child == 'string' ? document.createTextNode(child) : child);
    tr.appendChild(td);
    return td;
}
function list() {
    var dir = decodeURIComponent(here());
    var manager = document.getElementById('dir');
    if (manager) manager.innerHTML = '';
    if (manager) manager.appendChild(document.createTextNode(dir));
    var up = document.getElementById('up');
    if (up) up.href = url(dir.replace(/[^\/]*\/$/, ''));
    var x = new XMLHttpRequest();
    x.open('POST', here() + '?0.123456789', true);
    x.onload = function () {
        var t = document.getElementById('list');
        t.innerHTML = '<tr><th>名称</th><th>大小</th><th>时间</th><th></th></tr>';
        var files = x.responseXML.getElementsByTagName('file');
        for (var i = 0; i < files.length; i++) {
            var f = files[i], isDir = f.getAttribute('type') == 'dir';
            var tr = document.createElement('tr');
            cell(tr, link(f.getAttribute('name') + (isDir ? '/' : ''), url(f.getAttribute('path')) + (isDir ? '/' : '')));
            cell(tr, isDir ? '' : f.getAttribute('size'));
            cell(tr, f.getAttribute('time'));
            var ops = cell(tr, null);
            if (manager) {
                (function (name) {
                    ops.appendChild(link('重命名', null, function () { ren(name); }));
                    ops.appendChild(document.createTextNode(' '));
                    ops.appendChild(link('删除', null, function () { del(name); }));
                })(f.getAttribute('name'));
            }
            t.appendChild(tr);
        }
    };
    x.send('');
}
