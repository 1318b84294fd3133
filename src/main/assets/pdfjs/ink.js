// The ink layer of a page (the reader's article or PDF, the handwritten sheet): strokes written
// with the pen over the page, in the page's CSS pixels. The app keeps the document (AndroidInk:
// loadInk, saveInk after each change, storeInk for a copy written without a sync) and drives the
// pen through window.pocketInk, handing it stylus points in the web view's pixels, [x, y, pressure…].
// The document: {"v":2, "pages":{"1":[{id, w, c, pts}…]}, "del":{id:1…}}; "del" names the strokes
// rubbed out, so that merging with another copy doesn't bring them back. Other keys (the sheet's
// "template") are kept as they are.
(function () {
  if (typeof AndroidInk === 'undefined') return;
  var PAGE = '1';
  var doc = parse(AndroidInk.loadInk());
  var style = { w: 3, c: '#1a1a1a' };
  var penOn = false;
  var live = null;   // the stroke being written: {pts, erasing}
  var erased = [];   // the strokes the eraser has taken on its way so far
  var undos = [];    // {add: id} or {erased: [stroke…]}
  var canvas = document.createElement('canvas');
  canvas.setAttribute('style', 'position:fixed;left:0;top:0;pointer-events:none;z-index:2147483646');
  document.body.appendChild(canvas);

  function parse(text) {
    var d = null;
    try { d = typeof text === 'string' ? JSON.parse(text || 'null') : text; } catch (e) {}
    if (!d || d.v !== 2) d = { v: 2 };
    d.pages = d.pages || {};
    d.del = d.del || {};
    return d;
  }

  function strokes() { return doc.pages[PAGE] || (doc.pages[PAGE] = []); }

  function ratio() { return window.devicePixelRatio || 1; }

  // Web view pixels to the page's CSS pixels; [from] skips points already taken.
  function toPage(pts, from) {
    var r = ratio(), out = [];
    for (var i = from || 0; i + 2 < pts.length; i += 3) {
      out.push(pts[i] / r + window.scrollX, pts[i + 1] / r + window.scrollY, pts[i + 2]);
    }
    return out;
  }

  function trace(ctx, s, colour) {
    var p = s.pts;
    if (p.length < 3) return;
    ctx.strokeStyle = colour || s.c;
    ctx.lineWidth = s.w;
    ctx.beginPath();
    ctx.moveTo(p[0], p[1]);
    // A single point still leaves a dot.
    if (p.length === 3) ctx.lineTo(p[0] + 0.01, p[1]);
    for (var i = 3; i + 1 < p.length; i += 3) ctx.lineTo(p[i], p[i + 1]);
    ctx.stroke();
  }

  // Draws every stroke in page coordinates, in its own colour or in [colour].
  function render(ctx, colour) {
    ctx.lineCap = 'round';
    ctx.lineJoin = 'round';
    strokes().forEach(function (s) { trace(ctx, s, colour); });
  }

  // The canvas covers the screen and follows the scroll; [changed] tells the app the ink changed.
  function paint(changed) {
    var r = ratio(), w = window.innerWidth, h = window.innerHeight;
    if (canvas.width !== Math.round(w * r) || canvas.height !== Math.round(h * r)) {
      canvas.width = Math.round(w * r);
      canvas.height = Math.round(h * r);
      canvas.style.width = w + 'px';
      canvas.style.height = h + 'px';
    }
    var ctx = canvas.getContext('2d');
    ctx.setTransform(1, 0, 0, 1, 0, 0);
    ctx.clearRect(0, 0, canvas.width, canvas.height);
    ctx.setTransform(r, 0, 0, r, -window.scrollX * r, -window.scrollY * r);
    render(ctx);
    if (live && !live.erasing) trace(ctx, { w: style.w, c: style.c, pts: live.pts });
    if (changed) AndroidInk.inkRepainted();
  }

  function save() { AndroidInk.saveInk(JSON.stringify(doc)); }

  function newId() { return Date.now().toString(36) + Math.random().toString(36).slice(2, 8); }

  // Whether the point (x, y) lies within [reach] of the line through the stroke's points.
  function near(s, x, y, reach) {
    var p = s.pts;
    for (var i = 0; i + 1 < p.length; i += 3) {
      var ax = p[i], ay = p[i + 1];
      var bx = i + 4 < p.length ? p[i + 3] : ax, by = i + 4 < p.length ? p[i + 4] : ay;
      var dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
      var t = len ? Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len)) : 0;
      if (Math.hypot(ax + t * dx - x, ay + t * dy - y) <= reach) return true;
    }
    return false;
  }

  // Rubs out every stroke the eraser's points come near.
  function erase(pts) {
    doc.pages[PAGE] = strokes().filter(function (s) {
      for (var i = 0; i + 1 < pts.length; i += 3) {
        if (near(s, pts[i], pts[i + 1], Math.max(8, s.w))) {
          erased.push(s);
          doc.del[s.id] = 1;
          return false;
        }
      }
      return true;
    });
  }

  // Ends an eraser pass: what it took can be undone, and the document is saved if it changed.
  function endErase() {
    if (!erased.length) return false;
    undos.push({ erased: erased });
    erased = [];
    return true;
  }

  window.pocketInk = {
    setPen: function (on, attached) {
      penOn = on;
      if (!on) { live = null; paint(false); }
    },
    // [w] in the web view's pixels, like the points.
    setStyle: function (w, c) { style = { w: w / ratio(), c: c }; },
    // The points since the last call; after the first, they start with the last point sent.
    live: function (pts, erasing) {
      if (!live) live = { pts: [], erasing: erasing };
      var p = toPage(pts, live.pts.length ? 3 : 0), taken = erased.length;
      if (erasing) erase(p);
      else live.pts = live.pts.concat(p);
      paint(erased.length > taken);
    },
    // The whole stroke, once the pen lifts.
    commit: function (pts, erasing) {
      var p = toPage(pts);
      live = null;
      var changed;
      if (erasing) {
        erase(p);
        changed = endErase();
      } else {
        var s = { id: newId(), w: style.w, c: style.c, pts: p };
        strokes().push(s);
        undos.push({ add: s.id });
        changed = true;
      }
      paint(changed);
      if (changed) save();
    },
    cancelLive: function () {
      live = null;
      var changed = endErase();
      paint(changed);
      if (changed) save();
    },
    // Takes back the last stroke, or brings back what the last eraser pass took (as new strokes,
    // since the old ones stay rubbed out in "del").
    undo: function () {
      var u = undos.pop();
      if (!u) return;
      if (u.add) {
        doc.pages[PAGE] = strokes().filter(function (s) { return s.id !== u.add; });
        doc.del[u.add] = 1;
      } else {
        u.erased.forEach(function (s) {
          var copy = { id: newId(), w: s.w, c: s.c, pts: s.pts };
          strokes().push(copy);
          undos.forEach(function (o) { if (o.add === s.id) o.add = copy.id; });
        });
      }
      paint(true);
      save();
    },
    // A copy from the server replaces the page's; it is kept on the device without a new sync.
    adopt: function (d) {
      doc = parse(d);
      AndroidInk.storeInk(JSON.stringify(doc));
      paint(true);
    },
    // Keeps a page setting (the sheet's paper) with the ink.
    keep: function (key, value) {
      doc[key] = value;
      AndroidInk.storeInk(JSON.stringify(doc));
    },
    stats: function () {
      return { strokes: strokes().length, rubbedOut: Object.keys(doc.del).length, undo: undos.length, pen: penOn, style: style };
    },
    strokeCount: function () { return strokes().length; },
    render: render
  };

  window.addEventListener('scroll', function () { paint(false); });
  window.addEventListener('resize', function () { paint(false); });
  paint(true);
  AndroidInk.ready();
})();
