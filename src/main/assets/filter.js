/* 云诺浏览器页面脚本：元素隐藏、网页夜间模式、整页与划词翻译。每页只定义一次 window.YN。 */
(function () {
  if (window.YN) return;
  var blocks = [], btn = null, box = null, selText = '';
  var SEL = 'p,h1,h2,h3,h4,h5,h6,li,td,th,dt,dd,blockquote,figcaption,caption,pre';
  var EN = /[A-Za-z]{2,}/;

  function style(id, css) {
    var s = document.getElementById(id);
    if (!css) { if (s) s.remove(); return; }
    if (!s) { s = document.createElement('style'); s.id = id; (document.head || document.documentElement).appendChild(s); }
    s.textContent = css;
  }

  function visible(el) { return el.getClientRects().length > 0 && getComputedStyle(el).visibility !== 'hidden'; }

  var YN = window.YN = {
    setCosmeticCss: function (css) { style('__yn_cosmetic', css); },
    setNight: function (on) {
      style('__yn_night', on ? 'html,body{background:#121417 !important;color:#d7dae0 !important}'
        + 'body *{background-color:transparent !important;color:#d7dae0 !important;border-color:#3a3f47 !important}'
        + 'a,a *{color:#7fb0ff !important}img,video{opacity:.85}' : '');
    },
    translatePage: function () {
      blocks = [];
      var all = document.querySelectorAll(SEL);
      for (var i = 0; i < all.length && blocks.length < 40; i++) {
        var el = all[i], t = (el.innerText || '').trim();
        if (el.hasAttribute('data-yn-tr') || el.querySelector(SEL) || !t || t.length > 3000 || !EN.test(t) || !visible(el)) continue;
        blocks.push(el);
      }
      if (!blocks.length) return 0;
      YNBridge.pageTexts(JSON.stringify(blocks.map(function (b) { return b.innerText.trim(); })));
      return blocks.length;
    },
    applyTranslations: function (list) {
      list.forEach(function (x) {
        var el = blocks[x.i];
        if (!el) return;
        el.setAttribute('data-yn-tr', el.innerText);
        el.textContent = x.t;
      });
    },
    showTranslation: function (text) {
      if (!box) {
        box = document.createElement('div');
        box.style.cssText = 'position:fixed;left:12px;right:12px;bottom:16px;z-index:2147483647;padding:12px 36px 12px 14px;'
          + 'background:#1f2937;color:#fff;font:15px/1.6 sans-serif;border-radius:12px;box-shadow:0 4px 16px rgba(0,0,0,.3)';
        var x = document.createElement('span');
        x.textContent = '×';
        x.style.cssText = 'position:absolute;right:12px;top:6px;font-size:20px;cursor:pointer';
        x.onclick = function () { box.style.display = 'none'; };
        box.appendChild(x);
        box.appendChild(document.createElement('div'));
        document.body.appendChild(box);
      }
      box.lastChild.textContent = text;
      box.style.display = 'block';
    }
  };

  document.addEventListener('selectionchange', function () {
    var s = window.getSelection(), t = s ? s.toString().trim() : '';
    if (!t || !EN.test(t) || t.length > 2000 || !s.rangeCount) { if (btn) btn.style.display = 'none'; return; }
    selText = t;
    if (!btn) {
      btn = document.createElement('div');
      btn.textContent = '译';
      btn.style.cssText = 'position:fixed;z-index:2147483647;width:32px;height:32px;line-height:32px;text-align:center;'
        + 'background:#2f6bff;color:#fff;border-radius:16px;font:bold 15px sans-serif;box-shadow:0 2px 8px rgba(0,0,0,.3)';
      btn.addEventListener('mousedown', function (e) { e.preventDefault(); });
      btn.addEventListener('click', function () { btn.style.display = 'none'; YNBridge.requestTranslate(selText, 0); });
      document.body.appendChild(btn);
    }
    var r = s.getRangeAt(0).getBoundingClientRect();
    btn.style.left = Math.max(4, Math.min(r.right, innerWidth - 40)) + 'px';
    btn.style.top = (r.bottom + 40 < innerHeight ? r.bottom + 6 : Math.max(4, r.top - 38)) + 'px';
    btn.style.display = 'block';
  });

  var css = '__YN_CSS__';
  if (css) YN.setCosmeticCss(css);
})();
