/*
 * WebMap5 loader, served by the module's script/ servlet. The servlet appends to it the
 * bootstrap that fills window.mivalor.Connection (baseUrl, status, session, key, version,
 * delayedInit) and the map configurations, which register themselves through
 * mivalor.config.MapConfiguration.register inside delayedInit callbacks. Once the whole
 * response has run, the callbacks are called in order and the status becomes READY.
 */
(function(w){
  var m=w.mivalor=w.mivalor||{};
  var cfg=m.config=m.config||{};
  var maps={};
  cfg.MapConfiguration=cfg.MapConfiguration||{
    register:function(name,config){maps[name]=config;},
    get:function(name){return maps[name]||null;},
    names:function(){var r=[];for(var n in maps){if(maps.hasOwnProperty(n)){r.push(n);}}return r;}
  };
  var start=function(){
    var c=m.Connection;
    if(!c||c.status!=="LOADING"){return;}
    var d=c.delayedInit||[];
    c.delayedInit={push:function(f){f();}};
    for(var i=0;i<d.length;i++){d[i]();}
    c.status="READY";
  };
  w.setTimeout(start,0);
})(window);
