/*
 * Hosts a single-page interface from bundled assets inside a WebView and acts as its native back
 * end. Page scripts call the Bridge with an id, an operation name and JSON. The work runs on a
 * three-thread pool, and every answer or progress update goes back through event, which calls
 * window.nativeEvent on the UI thread. Network operations go through connection, which picks the
 * endpoint from the operation prefix and signs each POST with the device identity; request and
 * cloud then read the replies. Activity results from the scanner, file pickers and save dialogs
 * are routed by request code to MobileMedia, CloudDownloads or a scan event.
 */
package com.branono.codex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate must build DeviceIdentity before anything else; if that throws, only the closing dialog
 * is shown and web, media and cloudDownloads stay null, which is why onBackPressed and onDestroy
 * test web for null.
 */
public final class MainActivity extends Activity {
/**
 * PAGE is the only URL the WebView may navigate to, because shouldOverrideUrlLoading returns true,
 * and so blocks loading, for every other URL. gone is set in onDestroy and read in event so that
 * late worker results never touch a destroyed WebView. With three worker threads, at most three
 * bridge calls or activity results run at once and the rest wait in the queue. cloudBusy lets only
 * one streamed cloud-chat run at a time.
 */
private static final String PAGE="https://appassets.androidplatform.net/assets/index.html";private WebView web;private DeviceIdentity identity;private MobileMedia media;private CloudDownloads cloudDownloads;private boolean gone;private final ExecutorService workers=Executors.newFixedThreadPool(3);private final AtomicBoolean cloudBusy=new AtomicBoolean();
/**
 * Allowlist for the generic path at the end of Bridge.call; anything that reaches that path with
 * another name is rejected as an invalid operation. These names carry no prefix, so connection
 * sends them to the mobile-api endpoint.
 */
private final Set<String>ops=new HashSet<>(Arrays.asList("login","pair-claim","pair-poll","status","logout","job-create","job-status"));
// Serves only bundled assets to the WebView, with a strict content security policy.
@Override public void onCreate(Bundle state){super.onCreate(state);getWindow().setStatusBarColor(Color.rgb(10,10,10));getWindow().setNavigationBarColor(Color.rgb(10,10,10));FrameLayout root=new FrameLayout(this);root.setBackgroundColor(Color.rgb(10,10,10));root.setFitsSystemWindows(true);setContentView(root);try{identity=new DeviceIdentity(this);}catch(Exception e){new AlertDialog.Builder(this).setMessage("Não foi possível proteger a identidade deste aparelho.").setPositiveButton("Fechar",(dialog,id)->finish()).show();return;}web=new WebView(this);web.setBackgroundColor(Color.rgb(10,10,10));root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setUseWideViewPort(true);settings.setLoadWithOverviewMode(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setSupportMultipleWindows(false);settings.setSaveFormData(false);WebView.setWebContentsDebuggingEnabled(false);web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return!PAGE.equals(request.getUrl().toString());}@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){try{Uri uri=request.getUrl();if(!"appassets.androidplatform.net".equals(uri.getHost())||!uri.getPath().startsWith("/assets/"))return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));String name=uri.getPath().substring(8);if(name.contains(".."))throw new IOException();String type=name.endsWith(".css")?"text/css":name.endsWith(".js")?"application/javascript":name.endsWith(".png")?"image/png":"text/html";Map<String,String>headers=new HashMap<>();headers.put("Cache-Control","no-store");headers.put("Content-Security-Policy","default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'");return new WebResourceResponse(type,"UTF-8",200,"OK",headers,getAssets().open(name));}catch(Exception error){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}}});media=new MobileMedia(this,(name,payload)->event(name,payload));cloudDownloads=new CloudDownloads(this,(op,payload)->request(op,payload),()->identity.email(),(name,payload)->event(name,payload));web.addJavascriptInterface(new Bridge(),"Branono");web.loadUrl(PAGE);}
/**
 * Builds a script call in which the name is quoted by JSONObject.quote into a JavaScript string
 * literal and the payload's JSON text serves as an object literal. For example, event("delta",
 * {"id":"a","text":"Oi"}) runs window.nativeEvent("delta",{"id":"a","text":"Oi"}).
 * evaluateJavascript must run on the UI thread, so the call is posted there. After destroy, or
 * when the WebView was never created, nothing is sent.
 */
private void event(String name,JSONObject payload){runOnUiThread(()->{if(!gone&&web!=null)web.evaluateJavascript("window.nativeEvent("+JSONObject.quote(name)+","+payload.toString()+")",null);});}
/**
 * Wraps an answer as {"id":id,"data":data}, or as {"id":id,"error":error} when error is non-null;
 * in that case data is ignored even if present. The id lets the page match the answer to its
 * Bridge.call. A failing put is swallowed, so the event is still sent with whatever fields were
 * already set.
 */
private void result(String id,JSONObject data,String error){JSONObject payload=new JSONObject();try{payload.put("id",id);if(error==null)payload.put("data",data);else payload.put("error",error);}catch(Exception ignored){}event("result",payload);}
// Opens a signed POST to the API matching the operation prefix; the chat body is sent Base64-encoded.
private HttpURLConnection connection(String op,byte[]body,boolean chat)throws Exception{boolean cloudStream="cloud-chat".equals(op)&&chat;if(cloudStream)body=Base64.encode(body,Base64.NO_WRAP);String url=op.startsWith("work-")?"https://api.service.example/cloud-api.php?op="+op.substring(5):op.startsWith("file-")?"https://api.service.example/file-api.php?op="+op.substring(5):op.startsWith("image-")?"https://api.service.example/image-api.php?op="+op.substring(6):chat?"https://api.service.example/codex-api.php?op=chat":"https://api.service.example/mobile-api.php?op="+op;HttpURLConnection http=(HttpURLConnection)new URL(url).openConnection();http.setInstanceFollowRedirects(false);http.setRequestMethod("POST");http.setConnectTimeout(15000);http.setReadTimeout(chat?260000:op.startsWith("file-")?90000:op.startsWith("image-")?180000:25000);http.setDoOutput(true);http.setFixedLengthStreamingMode(body.length);String timestamp=Long.toString(System.currentTimeMillis()/1000),nonce=UUID.randomUUID().toString().replace("-",""),signedOp=op.startsWith("work-")?"cloud-"+op.substring(5):op;http.setRequestProperty("Content-Type",cloudStream?"application/octet-stream":"application/json; charset=utf-8");if(cloudStream)http.setRequestProperty("X-Codex-Payload","b64-json-v1");http.setRequestProperty("X-Mobile-Id",identity.id());http.setRequestProperty("X-Mobile-Time",timestamp);http.setRequestProperty("X-Mobile-Nonce",nonce);http.setRequestProperty("X-Mobile-Signature",identity.sign(timestamp+"\n"+nonce+"\n"+signedOp+"\n"+DeviceIdentity.hash(body)));if(chat||op.startsWith("image-"))http.setRequestProperty("X-Codex-Mobile","1");String token=identity.token();if(!token.isEmpty())http.setRequestProperty("Authorization","Bearer "+token);try(OutputStream out=http.getOutputStream()){out.write(body);}return http;}
/**
 * Reads the whole body as UTF-8 and caps it at 300000 bytes. The check runs before each chunk is
 * written, so a body of exactly 300000 bytes passes and 300001 throws. A null stream yields an
 * empty string; getErrorStream may return null, and apiError then keeps its default message. The
 * try header closes the input stream in every case.
 */
private String read(InputStream input)throws Exception{if(input==null)return"";try(input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[4096];int size;while((size=input.read(buffer))!=-1){if(out.size()+size>300000)throw new IOException("Resposta grande demais.");out.write(buffer,0,size);}return out.toString("UTF-8");}}
/**
 * Returns, rather than throws, an IOException, so callers write "throw apiError(http)". The
 * message comes from error.message in a JSON error body; for example, {"error":{"message":"X"}}
 * gives "X". A missing body, invalid JSON or a missing field leaves the generic fallback text.
 */
private IOException apiError(HttpURLConnection http)throws Exception{String error="Serviço indisponível. Tente novamente.";try{error=new JSONObject(read(http.getErrorStream())).getJSONObject("error").getString("message");}catch(Exception ignored){}return new IOException(error);}
/**
 * Synchronous POST of the payload's UTF-8 JSON, so it must run off the UI thread. Any status other
 * than 200 becomes the server's error message. Replies to work- operations are read with
 * readCloudFile's 1200000-byte cap and all other replies with read's 300000-byte cap. The
 * connection is disconnected in finally even when parsing fails. It is also handed as a callback
 * to CloudDownloads and MobileMedia.uploadCloud.
 */
private JSONObject request(String op,JSONObject payload)throws Exception{HttpURLConnection http=connection(op,payload.toString().getBytes(StandardCharsets.UTF_8),false);try{if(http.getResponseCode()!=200)throw apiError(http);return new JSONObject(op.startsWith("work-")?readCloudFile(http.getInputStream()):read(http.getInputStream()));}finally{http.disconnect();}}
/**
 * Same loop as read, but with an 8192-byte buffer and a 1200000-byte cap, for the larger work-
 * replies.
 */
private String readCloudFile(InputStream input)throws Exception{try(input;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int size;while((size=input.read(buffer))!=-1){if(out.size()+size>1200000)throw new IOException("Resposta grande demais.");out.write(buffer,0,size);}return out.toString("UTF-8");}}
// Streams the chat reply (server-sent events), forwarding partial text and turning an edit tool call into a cloud job.
private JSONObject cloud(JSONObject input,String id)throws Exception{String effort=input.optString("reasoning_effort","auto");if(!Arrays.asList("auto","off","low","medium","high").contains(effort))effort="medium";JSONObject payload=new JSONObject().put("messages",input.getJSONArray("messages")).put("reasoning_effort",effort.equals("off")?"none":effort);if(input.optJSONObject("codex_log")!=null)payload.put("codex_log",input.getJSONObject("codex_log"));event("file-upload",new JSONObject().put("name","Preparando análise").put("bytes",0).put("total",0));media.appendCloud(payload,input.optJSONArray("attachments"),identity.email(),input.optString("conversationId",""));if(payload.toString().getBytes(StandardCharsets.UTF_8).length>250000)throw new IOException("Contexto e anexos excedem o limite. Remova arquivos ou reduza a mensagem.");media.uploadCloud(input.optJSONArray("attachments"),(op,body)->request(op,body));event("file-upload-done",new JSONObject());JSONArray attachments=input.optJSONArray("attachments");if(attachments!=null&&attachments.length()>0){JSONObject schema=new JSONObject().put("type","object").put("properties",new JSONObject().put("request",new JSONObject().put("type","string").put("description","Pedido completo de alteração do usuário, preservando o que não foi solicitado."))).put("required",new JSONArray().put("request")).put("additionalProperties",false);JSONObject fn=new JSONObject().put("name","edit_attached_files").put("description","Edita os arquivos anexados e devolve o resultado para baixar. Use SOMENTE quando o usuário pedir alterações nos arquivos e um resultado editado. Para analisar, explicar, resumir, descrever imagens ou responder perguntas sobre anexos, responda normalmente sem esta ferramenta. A ferramenta cuida do processamento; não invente um arquivo ou link.").put("parameters",schema);payload.put("tools",new JSONArray().put(new JSONObject().put("type","function").put("function",fn))).put("tool_choice","auto").put("parallel_tool_calls",false);}HttpURLConnection http=connection("cloud-chat",payload.toString().getBytes(StandardCharsets.UTF_8),true);StringBuilder message=new StringBuilder();JSONObject usage=new JSONObject();StringBuilder call=new StringBuilder(),args=new StringBuilder();try{if(http.getResponseCode()!=200)throw apiError(http);long last=0;try(BufferedReader in=new BufferedReader(new InputStreamReader(http.getInputStream(),StandardCharsets.UTF_8))){String line;while((line=in.readLine())!=null){if(!line.startsWith("data: "))continue;String data=line.substring(6);if(data.equals("[DONE]"))break;JSONObject chunk=new JSONObject(data);if(chunk.has("error"))throw new IOException(chunk.getJSONObject("error").optString("message","Conexão interrompida."));if(chunk.has("usage")&&!chunk.isNull("usage"))usage=chunk.getJSONObject("usage");JSONArray choices=chunk.optJSONArray("choices");JSONObject delta=choices!=null&&choices.length()>0?choices.getJSONObject(0).optJSONObject("delta"):null;if(delta!=null){if(!delta.isNull("content"))message.append(delta.optString("content",""));JSONArray calls=delta.optJSONArray("tool_calls");if(calls!=null)for(int i=0;i<calls.length();i++){JSONObject next=calls.getJSONObject(i);if(next.optInt("index",0)!=0)throw new IOException("A resposta tentou iniciar mais de uma edição.");JSONObject function=next.optJSONObject("function");if(function==null)continue;call.append(function.optString("name",""));args.append(function.optString("arguments",""));if(call.length()>80||args.length()>32000)throw new IOException("Pedido de edição grande demais.");}}if(message.length()>150000)throw new IOException("Resposta excedeu o limite do aplicativo.");long now=System.currentTimeMillis();if(now-last>100){event("delta",new JSONObject().put("id",id).put("text",message.toString()));last=now;}}}if(call.length()>0){if(!call.toString().equals("edit_attached_files")||attachments==null||attachments.length()==0)throw new IOException("Ferramenta indisponível para esta mensagem.");String prompt=new JSONObject(args.toString()).getString("request");JSONObject job=request("work-start",new JSONObject().put("id",UUID.randomUUID().toString().replace("-","")).put("prompt",prompt).put("attachments",attachments));return new JSONObject().put("text","Recebi o pedido de edição. Vou processar os arquivos anexados e devolver o resultado aqui.").put("usage",usage).put("cloudJob",job);}return new JSONObject().put("text",message.toString()).put("usage",usage);}finally{http.disconnect();}}
/**
 * When the camera permission is not granted, the method asks
 * for it under code 41 and returns, and onRequestPermissionsResult calls it again after a grant.
 * When it is granted, it opens ScanActivity under code 42, and the text arrives in
 * onActivityResult.
 */
private void startScan(){if(checkSelfPermission("android.permission.CAMERA")!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{"android.permission.CAMERA"},41);return;}startActivityForResult(new Intent(this,ScanActivity.class),42);}
/**
 * Only code 41 is handled. The else belongs to the inner if, so an empty grant array (from a
 * cancelled dialog) or a denial sends a scanError event, while a grant reopens startScan, which
 * now starts the scanner.
 */
@Override public void onRequestPermissionsResult(int code,String[] permission,int[] grant){super.onRequestPermissionsResult(code,permission,grant);if(code==41)if(grant.length>0&&grant[0]==PackageManager.PERMISSION_GRANTED)startScan();else try{event("scanError",new JSONObject().put("message","Permita a câmera ou cole o conteúdo do QR Code."));}catch(Exception ignored){}}
/**
 * Routes by request code. Code 45 goes to cloudDownloads and codes 43 and 44 go to media, both on
 * the worker pool rather than the UI thread. Code 42 sends the "qr" extra as a scan event, but
 * only on RESULT_OK with data, so a cancelled scan sends nothing. Other codes are ignored.
 */
@Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==45){workers.execute(()->cloudDownloads.result(result,data));return;}if(code==43||code==44){workers.execute(()->media.activityResult(code,result,data));return;}if(code==42&&result==RESULT_OK&&data!=null)try{event("scan",new JSONObject().put("text",data.getStringExtra("qr")));}catch(Exception ignored){}}
/**
 * Back presses are handed to the page's window.mobileBack, so the page decides what to do. The
 * activity finishes by default only when no WebView exists, which is the identity-failure case.
 */
@Override public void onBackPressed(){if(web!=null)web.evaluateJavascript("window.mobileBack()",null);else super.onBackPressed();}
/**
 * gone is set first so that event posts still queued from workers become no-ops. The bridge is
 * removed before the WebView is destroyed. shutdownNow interrupts running workers and drops queued
 * tasks, so their results are never delivered.
 */
@Override protected void onDestroy(){gone=true;if(web!=null){web.removeJavascriptInterface("Branono");web.destroy();}workers.shutdownNow();super.onDestroy();}
// JavaScript entry point: dispatches each operation off the UI thread and answers through a "result" event.
private final class Bridge{@JavascriptInterface public void call(String id,String op,String json){if(id==null||id.length()>64||json==null||json.length()>180000)return;if("scan".equals(op)){runOnUiThread(MainActivity.this::startScan);result(id,new JSONObject(),null);return;}workers.execute(()->{try{JSONObject payload=new JSONObject(json);if("pick-files".equals(op)){runOnUiThread(()->media.pick(payload.optString("scope","chat")));result(id,new JSONObject(),null);return;}if("remove-file".equals(op)){media.remove(payload.optString("id"));result(id,new JSONObject(),null);return;}if("conversation-delete".equals(op)){if(identity.token().isEmpty())throw new IOException("Entre na sua conta.");media.deleteConversation(payload.getString("conversationId"),identity.email());result(id,new JSONObject(),null);return;}if("image-save".equals(op)){runOnUiThread(()->media.save(payload.optString("id"),identity.email()));result(id,new JSONObject(),null);return;}if("work-save".equals(op)){runOnUiThread(()->cloudDownloads.pick(payload));result(id,new JSONObject(),null);return;}if(op.startsWith("work-")){if(!Arrays.asList("work-start","work-status","work-list","work-download").contains(op))throw new IOException("Operação inválida.");if(op.equals("work-start"))media.uploadCloud(payload.optJSONArray("attachments"),(requestOp,body)->request(requestOp,body));result(id,request(op,payload),null);return;}if(op.equals("file-list")||op.equals("file-delete")){JSONObject publicData=request(op,payload);if(op.equals("file-delete"))media.uploadedDeleted(payload.getString("id"));result(id,publicData,null);return;}if(op.startsWith("image-")){String action=op.substring(6);if(!Arrays.asList("start","status","history","delete","load").contains(action))throw new IOException("Operação inválida.");if(action.equals("start"))payload.put("images",media.imageInputs(payload.optJSONArray("attachments")));JSONObject data=request(action.equals("load")?"image-status":op,payload);if(action.equals("load"))data=media.load(data,identity.email());else if(action.equals("history"))media.library(data,identity.email());else if(action.equals("delete"))media.delete(payload.getString("id"),identity.email());data.remove("url");result(id,data,null);return;}if("session".equals(op)){result(id,new JSONObject().put("signedIn",!identity.token().isEmpty()).put("email",identity.email()),null);return;}if("cloud-chat".equals(op)){if(!cloudBusy.compareAndSet(false,true))throw new IOException("Espere a resposta atual terminar.");try{result(id,cloud(payload,id),null);}finally{cloudBusy.set(false);}return;}if(!ops.contains(op))throw new IOException("Operação inválida.");if(op.equals("logout")){try{request(op,payload);}catch(Exception ignored){}finally{identity.forget();media.clear();}result(id,new JSONObject().put("ok",true),null);}else{if(op.equals("login")||op.startsWith("pair-")){payload.put("publicKey",identity.publicKey());payload.put("label",Build.MANUFACTURER+" "+Build.MODEL);}JSONObject data=request(op,payload);if(data.has("token")){identity.save(data.getString("token"),data.getString("email"));data.remove("token");}if(op.equals("logout"))identity.forget();result(id,data,null);}}catch(Exception error){result(id,null,error.getMessage()==null?"Falha na conexão. Tente novamente.":error.getMessage());}});}}}
