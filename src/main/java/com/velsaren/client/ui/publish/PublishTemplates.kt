/*
 * Holds four built-in pages as string constants and lists them in ALL, each with an id, name,
 * description and emoji. Each page is a complete HTML document with inline style and script and no
 * external resources. cleanAIPaste is separate from the templates: it trims pasted text down to
 * the HTML document inside it.
 */
package com.velsaren.client.ui.publish

/** 内置发布模板（纯前端 HTML） */
object PublishTemplates {
    /**
     * Self-contained page: 90 particles bounce off the edges, and each frame paints a translucent
     * fill (alpha .18) over the canvas instead of clearing it, so earlier positions fade into
     * trails. Resize sets W and H before the particles are drawn, and moves each particle in
     * proportion to the new size.
     */
    const val CANVAS_PARTICLES = """<!DOCTYPE html><html lang="zh"><head><meta charset="utf-8"><title>霓虹粒子</title><style>html,body{margin:0;height:100%;overflow:hidden;background:#070A14}canvas{display:block}</style></head><body><canvas id="c"></canvas><script>
const cv=document.getElementById('c'),ctx=cv.getContext('2d');let W,H,pts=[];
function rs(){const w=W,h=H;W=cv.width=innerWidth;H=cv.height=innerHeight;pts=pts.map(p=>({...p,x:p.x/w*W,y:p.y/h*H}))}
addEventListener('resize',rs);rs();
const N=90;const COLORS=['#A3E635','#22D3EE','#FF2D6F','#C6F432'];
for(let i=0;i<N;i++)pts.push({x:Math.random()*W,y:Math.random()*H,vx:(Math.random()-.5)*.6,vy:(Math.random()-.5)*.6,r:1+Math.random()*2.4,c:COLORS[i%4]});
function go(){ctx.fillStyle='rgba(7,10,20,.18)';ctx.fillRect(0,0,W,H);
for(const p of pts){p.x+=p.vx;p.y+=p.vy;if(p.x<0||p.x>W)p.vx*=-1;if(p.y<0||p.y>H)p.vy*=-1;
ctx.globalAlpha=.9;ctx.shadowColor=p.c;ctx.shadowBlur=8;ctx.fillStyle=p.c;ctx.beginPath();ctx.arc(p.x,p.y,p.r,0,7);ctx.fill();}
requestAnimationFrame(go)}go();
</script></body></html>"""

    /**
     * Each call shows one more character of TXT, waiting 90 ms on every third step and 45 ms
     * otherwise. Once i passes TXT.length, the full line stays for 900 + 1400 = 2300 ms, then
     * typing restarts from an empty line, so changing TXT alone changes the text.
     */
    const val TYPING_ONE_LINE = """<!DOCTYPE html><html lang="zh"><head><meta charset="utf-8"><title>一句话打字机</title><style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;background:radial-gradient(circle at 50% 30%,#1a2746,#0F1424);font-family:sans-serif;color:#F1F5F9}</style></head><body><div id="t" style="font-size:clamp(20px,5vw,34px);font-weight:700;max-width:86vw;text-align:center;line-height:1.6;min-height:2.2em;text-shadow:0 0 18px rgba(163,230,53,.35)"></div><script>
const TXT='欢迎来到代码流 · 改这一行文字，就是你的新作品 ✨';
const el=document.getElementById('t');let i=0;
function type(){el.textContent=TXT.slice(0,i);i++;if(i<=TXT.length)setTimeout(type,i%3===0?90:45);else setTimeout(()=>{i=0;setTimeout(type,1400)},900)}
type();
</script></body></html>"""

    /**
     * Builds a 12 × 12 grid of 144 cells. Each click paints that cell a random colour from the six
     * in C, which can be the colour it already has. Nothing is stored, so a reload clears the
     * board.
     */
    const val PIXEL_BOARD = """<!DOCTYPE html><html lang="zh"><head><meta charset="utf-8"><title>像素涂鸦板</title><style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;background:#070A14}#g{display:grid;gap:4px;background:rgba(255,255,255,.06);padding:10px;border-radius:16px}</style></head><body><div id="g"></div><script>
const G=document.getElementById('g');const N=12;const C=['#A3E635','#22D3EE','#FF2D6F','#C6F432','#8B5CF6','#FBBF24'];
G.style.gridTemplateColumns='repeat('+N+',1fr)';
for(let r=0;r<N;r++){for(let k=0;k<N;k++){const d=document.createElement('div');d.style.cssText='width:clamp(10px,6vw,20px);height:clamp(10px,6vw,20px);border-radius:5px;background:rgba(255,255,255,.08)';
d.onclick=()=>{d.style.background=C[Math.floor(Math.random()*C.length)]};G.appendChild(d)}}
</script></body></html>"""

    /**
     * go picks a single index k and uses it for both FW and the emoji list. The two arrays must
     * therefore stay the same length (five) and in matching order. The subtitle is replaced on the
     * first draw and then stays.
     */
    const val FORTUNE_CARD = """<!DOCTYPE html><html lang="zh"><head><meta charset="utf-8"><title>今日运势</title><style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;background:linear-gradient(135deg,#0F1424,#1a2746);font-family:sans-serif;color:#F1F5F9}button{background:linear-gradient(135deg,#A3E635,#C6F432);color:#0B1120;border:none;border-radius:999px;padding:12px 26px;font-size:16px;font-weight:800;cursor:pointer;box-shadow:0 8px 24px rgba(163,230,53,.25)}</style></head><body><div style="text-align:center"><div id="l" style="font-size:44px;margin-bottom:14px">🔮</div><div id="t" style="font-size:18px;font-weight:700;margin-bottom:6px">点一下，看看今天的运气</div><div id="s" style="font-size:14px;color:#94A3B8;margin-bottom:22px">代码流 · 每日一签</div><button onclick="go()">开始摇签</button></div><script>
const FW=['大吉 · 灵感爆棚宜写代码','中吉 · 稳扎稳打步步高升','小吉 · 平常心也有小惊喜','大凶 · 适合摸鱼不宜上线','吉 · 老朋友会带来好消息'];
function go(){const k=Math.floor(Math.random()*FW.length);document.getElementById('l').textContent=['🌸','🍀','✨','🌧️','🎉'][k];document.getElementById('t').textContent=FW[k];document.getElementById('s').textContent='Powered by 代码流'}
</script></body></html>"""

    /**
     * Entries appear in the order listed here, and each one's code field carries the whole page
     * string.
     */
    val ALL = listOf(
        PublishTemplate("particles", "霓虹粒子", "改一行颜色就是新壁纸", "✨", CANVAS_PARTICLES),
        PublishTemplate("typing", "一句话打字机", "改文字立即上手", "⌨️", TYPING_ONE_LINE),
        PublishTemplate("pixel", "像素涂鸦板", "点格子涂颜色", "🧩", PIXEL_BOARD),
        PublishTemplate("fortune", "今日运势", "一键抽签小卡", "🔮", FORTUNE_CARD)
    )
}

// 去掉 AI 输出中的 ``` 代码围栏，并丢弃 HTML 文档开头（<!doctype 或 <html）之前的多余文字
internal fun cleanAIPaste(raw: String): String {
    var s = raw.trim()
    if (s.isEmpty()) return s
    // Removes every ``` with an optional html or htm tag, in any letter case and anywhere in the
    // text, not only at the ends. For example, "```javascript" leaves "javascript" behind.
    s = s.replace(Regex("```(?:html|htm)?", RegexOption.IGNORE_CASE), "").trim()
    val lower = s.lowercase()
    val di = lower.indexOf("<!doctype")
    val hi = lower.indexOf("<html")
    // Searching the lowercased copy makes the match case-insensitive. A doctype wins even when
    // <html appears earlier, and if neither is found start is -1, which, like 0, leaves the text
    // uncut. For example, "Sure:\n```html\n<!DOCTYPE html>…" becomes "Sure:\n\n<!DOCTYPE html>…",
    // start is 7, and the result begins at "<!DOCTYPE". Text after </html> is kept.
    val start = if (di >= 0) di else hi
    if (start > 0) s = s.substring(start)
    return s.trim()
}
