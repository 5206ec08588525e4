/*
 * Serves one HTTP request over raw streams. parseHead reads the request line and headers and
 * records the method, the decoded path, Content-Length, the multipart boundary and two path
 * markers. parseBody then consumes the body of a POST, either as an upload or as a file operation.
 * sendmsg writes the response: a bundled asset, an XML directory listing, a file from storage, an
 * HTML page or a bare OK. The three calls must run in that order on one instance, because they
 * share currentDir, isGet, isNeedXML, isFlash_UpLoad, boundary and content_length; file changes
 * made through FileUtil are reported by a listener that starts a VIEW intent.
 */
package com.torsaza.framework.os.android.net.wifi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsaza.framework.os.android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Transceiver {

	/**
	 * Any request method other than GET, compared case-insensitively, sets this false, which sends
	 * parseBody and sendmsg into their POST branches.
	 */
	private boolean isGet = true;
	private Context mContext;

	/**
	 * Holds the request path with the query and markers removed, then URL-decoded; parseBody may
	 * append '/' or replace it with its Base64-decoded form.
	 */
	private String currentDir="";
	
    /**
     * Starts as the header value, and each body header block read is subtracted, so it ends as the
     * count of body bytes still unread when passed to saveData2File.
     */
    private int content_length=0;
    private boolean isNeedXML=false;
    
    private String boundary=null;
    
    /**
     * isResFile tests for this fragment, and sendResFile drops everything up to and including it
     * before opening the asset.
     */
    private final String android_asset_res="/android_asset_res";
	/**
	 * FType and HEAD are parallel: a match at index i selects HEAD[i], and HEAD's extra last entry
	 * is the default. For example "/a/b.css" matches index 2 and gets text/css.
	 */
	private final String[] FType={".html",".js",".css",".png",".gif"};
	/**
	 * These headers stop before the blank line, because callers append Content-Length and
	 * "\r\n\r\n".
	 */
	private final String[] HEAD={"HTTP/1.1 200 OK\r\n"
					+ "Connection: keep-alive\r\n"
					+ "Content-Type: text/html; charset=utf-8\r\n"
					,"HTTP/1.1 200 OK\r\n"
					+ "Content-Type: application/x-javascript\r\n"
					+ "Connection: keep-alive\n"
					+ "Accept-Ranges: bytes\r\n"
					,"HTTP/1.1 200 OK\r\n"
					+ "Content-Type: text/css\r\n"
					+ "Connection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n"
					,"HTTP/1.1 200 OK\r\n"
					+ "Content-Type: image/png\r\n"
					+ "Connection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n"
					,"HTTP/1.1 200 OK\r\n"
					+ "Content-Type: image/gif\r\n"
					+ "Connection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n"
                    ,"HTTP/1.1 200 OK\r\n"
                    + "Content-Type: multipart/form-data\r\n"
                    + "Connection: keep-alive\r\n"
                    + "Accept-Ranges: bytes\r\n"};

    /**
     * Set when the path contains "$flash"; parseBody then reads two header blocks and
     * Base64-decodes the directory, and sendmsg answers with sendOk.
     */
    private boolean isFlash_UpLoad=false;
    private final String Flash_End="\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n--";
    
	/**
	 * Entries 0, 1 and 3 already end with the blank line; entry 2 still needs Content-Length and
	 * "\r\n\r\n" appended by sendDirFile.
	 */
	private final String[] RESPONSE_HEAD={"HTTP/1.1 200 OK\r\n"
                            				+ "Connection: close\r\n"
                            				+ "Content-Type: text/xml; charset=utf-8\r\n\r\n"
                            				,"HTTP/1.1 200 OK\r\n"
                            				+ "Connection: close\r\n"
                            				+ "Content-Type: text/html; charset=utf-8\r\n\r\n"
                            				,"HTTP/1.1 200 OK\r\n"
                            				+ "Connection: keep-alive\r\n"
                            				+ "Accept-Ranges: bytes\r\n"
                            				,"HTTP/1.1 200 OK\r\n"
                            				+ "Connection: keep-alive\r\n"
                            				+ "Accept-Ranges: bytes\r\n\r\n"};
	
	public Transceiver(Context mContext){
		
		this.mContext=mContext;
	}
	
	public void parseHead(InputStream in) throws IOException{
		byte[] data=readHead(in);
		String shead=new String(data);
		// Only the request line before the first '\n' is parsed; if there is none, isGet and
		// currentDir keep their earlier values.
		int index=shead.indexOf('\n');
		
		if (index>0){
			String head=shead.substring(0, index).trim();
			int spaceIndex=head.indexOf(' ');
			if (spaceIndex>0){
				String gp=head.substring(0,spaceIndex).trim().toLowerCase();
				if ( gp.equals("get"))
					isGet=true;
				else
					isGet=false;
				// Example: "GET /sdcard/a%20b.txt?x=1 HTTP/1.1" becomes "/sdcard/a%20b.txt?x=1
				// HTTP/1.1", is cut at "HTTP", loses "?x=1" below, and decodes to "/sdcard/a
				// b.txt".
				head=head.substring(spaceIndex).trim();
				int httpIndex=head.indexOf("HTTP");
				if (httpIndex>0)
					head=head.substring(0,httpIndex).trim();
				// query marker requesting the directory listing as XML
				int flagIndex=head.indexOf("?0.123456789");
				if (flagIndex>0){
					currentDir=head.substring(0,flagIndex).trim();
					isNeedXML=true;
				}else currentDir=head; 
				
				// Any other query is dropped after the marker test, so only the marker sets
				// isNeedXML.
				flagIndex=currentDir.indexOf('?');
				if (flagIndex>-1)
					currentDir=currentDir.substring(0,flagIndex).trim();
				
				// The one-argument decode uses the platform default charset and turns '+' into a
				// space.
				currentDir=URLDecoder.decode(currentDir).trim();
	
			}
		}
		
		String flag="Content-Length:";
		// The header name is matched case-sensitively; a value that is not a number gives 0, and a
		// missing header leaves the earlier value.
		int conIndex=shead.indexOf(flag);
		if (conIndex>0){
			String conHead=shead.substring(conIndex+flag.length());
			int lineEnd=conHead.indexOf("\n");
			if (lineEnd>0){
				String s=conHead.substring(0, lineEnd).trim();
				try {
					content_length=Integer.parseInt(s);
				} catch (Exception e) {
					content_length=0;
				}
			}
		}

		if (!isGet){
			String flag2="boundary=";
			int boundaryIndex=shead.indexOf(flag2);
			if (boundaryIndex>0){
				// The boundary is taken as the rest of that header line up to '\n', and its length
				// is used in the byte counts given to saveData2File.
				String mhead=shead.substring(boundaryIndex+flag2.length());
				int boundaryEnd=mhead.indexOf("\n");
				if (boundaryEnd>0)
					boundary=mhead.substring(0, boundaryEnd);
			}
		}
		
		// The "$flash" marker and everything after it are cut from the path.
		int flash_index=currentDir.indexOf("$flash");
		if (flash_index>-1){
		    isFlash_UpLoad=true;
		    currentDir=currentDir.substring(0,flash_index);
		}
	}
	
	public void parseBody(InputStream input) throws IOException{
		
		// Only a POST without the XML marker has a body to handle; a POST with no boundary is
		// treated as a file-operation form.
		if ( !isGet && !isNeedXML ){//文件上传
			byte[] body_head;
			String filename;
			if ( !isFlash_UpLoad && boundary!=null && boundary.length()>0 ){
					body_head=readBodyHead(input);//第一次读
					content_length=content_length-body_head.length;
					filename=readBodyFileName(body_head);
					if (filename!=null && filename.length()>0){
							byte[] dirbt=currentDir.getBytes();
							// currentDir must be non-empty here; an empty path makes this index -1
							// and throws ArrayIndexOutOfBoundsException.
							if (dirbt[dirbt.length-1]!='/'){
								currentDir=currentDir+"/";
							}
							FileUtil util=new FileUtil();
							util.setFileListener(new FileUtil.FileListener() {
								
								@Override
								public void OnFileChanged(String dir, int action) {
									sendToTorsaZa(dir, action);
								}
							});
							util.saveData2File(currentDir+filename, input, boundary.length()+9, content_length);
					}
			}else if (isFlash_UpLoad && boundary!=null && boundary.length()>0){
			        // Same text as Flash_End; its length is part of the byte count passed to
			        // saveData2File.
			        final String Head="\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n--";
                    body_head=readBodyHead(input);//第一次读
                    content_length=content_length-body_head.length;
                    // Flash uploads carry two header blocks: the first is skipped and the second
                    // holds the filename.
                    body_head=readBodyHead(input);//第二次读
                    content_length=content_length-body_head.length;
                    filename=readBodyFileName(body_head);
                    if (filename!=null && filename.length()>0){
                            // After its leading '/', the path is the Base64 form of the real
                            // directory.
                            currentDir=currentDir.substring(1);
                            currentDir=new String(Base64.decode(currentDir));
                            
                            byte[] dirbt=currentDir.getBytes();
			            	if (dirbt[dirbt.length-1]!='/'){
			            	    currentDir=currentDir+"/";
			            	}
			            	FileUtil util=new FileUtil();
			            	util.setFileListener(new FileUtil.FileListener() {
                                
                                @Override
                                public void OnFileChanged(String dir, int action) {
                                    sendToTorsaZa(dir, action);
                                }
                            });
			            	util.saveData2File(currentDir+filename, input, boundary.length()*2+Head.length()+12, content_length);
                    }
			}else{//文件操作
				operateAction(input);
			}
			
		}
	}
	
	/**
	 * Reads up to CR LF CR LF. A CR that starts a checked triple is not written, so
	 * "ab\r\ncd\r\n\r\n" returns "ab\ncd\n\r\n".
	 */
	private byte[] readBodyHead(InputStream input) throws IOException{
		
		ByteArrayOutputStream outhead = new ByteArrayOutputStream();
		byte[] spit = new byte[3];

		while (true) {

			int read = input.read();
			if (read == -1) {
				break;
			}

			if (read != 13) {
				outhead.write(read);
				continue;
			}
			
			read = input.read(spit);
			if (read == -1) {
				outhead.write(read);
			}else if (spit[0] == 10 && spit[1] == 13 && spit[2] == 10){
				outhead.write(spit,0,read);
				break;
			}else {
				
				outhead.write(spit,0,read);
			}
		}
		byte[] heads = outhead.toByteArray();
		return heads;
	}
	
	private String readBodyFileName(byte[] filehead){
		
        // Stays "temp.db" when no quote followed by a newline is found; empty or null input gives
        // "".
        String result="temp.db";
        if (filehead==null || filehead.length==0)
            return "";
		String text=new String(filehead);
		int count=0;
		
		String flag="filename=\"";
		int fend;
		int findex=text.indexOf(flag);
		if (findex>0){
			text=text.substring(findex+flag.length());
			count++;
		}
		
		// A closing quote directly followed by '\n' ends the name, which works because
		// readBodyHead drops the '\r'.
		fend=text.indexOf("\"\n");
		if (fend>0){
			text=text.substring(0,fend);
			result=text;
			count++;
		}
		
		// Keeps only the last backslash segment, so filename="C:\dir\a.txt" yields "a.txt".
		fend=text.lastIndexOf('\\');
		if (fend>0){
			result=text.substring(fend+1).trim();
			count++;
		}

		return result;
	}
	
	private void operateAction(InputStream input) throws IOException{
		// Reads only the bytes already available, so the form has to be fully buffered by the time
		// this runs.
		int len=input.available();
		byte[] data=new byte[len];
		input.read(data);
		
		if (data!=null && data.length>0){
			
			String action=new String(data);
			String flag="act=";
			int keyIndex=action.indexOf(flag);
			int endIndex=action.indexOf("&");
			int act=-1;
			String stype;
			// act is read between the first "act=" and the first '&', so it must be the first
			// field; otherwise it stays -1 and no case runs. A non-numeric value throws
			// NumberFormatException.
			if (endIndex>keyIndex && keyIndex>=0){
				stype=action.substring(keyIndex+flag.length(), endIndex);
				act=Integer.parseInt(stype);
			}
			String name="";
			flag="filename=";
			keyIndex=action.indexOf(flag);
			// The filename value runs up to the next '&' and is URL-decoded then Base64-decoded;
			// with no following '&', name stays "".
			if (keyIndex>0){
				action=action.substring(keyIndex+flag.length());
				endIndex=action.indexOf("&");
				if (endIndex>0){
					name=action.substring(0,endIndex);
				}
				name =URLDecoder.decode(name).trim();
				if (name!=null && name.length()>0)
					name=new String(Base64.decode(name));
			}
			
			String rename="";
			flag="temprenamedata=";
			keyIndex=action.indexOf(flag);
			// The rename value runs from its key to the first blank line, or to the end, inside
			// the text left after the filename key.
			endIndex=action.indexOf("\r\n\r\n");
			if (keyIndex>0){
				if (endIndex==-1)
					endIndex=action.length();

				rename=action.substring(keyIndex+flag.length(), endIndex);
				rename=URLDecoder.decode(rename.trim()).trim();
				if (rename!=null && rename.length()>0)
					rename=new String(Base64.decode(rename));
			}
			
			byte[] dirbt=currentDir.getBytes();
			if (dirbt[dirbt.length-1]!='/'){
				currentDir=currentDir+"/";
			}
			
			FileUtil util=new FileUtil();
			util.setFileListener(new FileUtil.FileListener() {
				
				@Override
				public void OnFileChanged(String dir, int action) {
					sendToTorsaZa(dir, action);
				}
			});
			// 1 deletes, 2 creates (an IOException is only printed), and 3 renames within the same
			// directory; other values do nothing.
			switch (act) {
			case 1://删除
				util.deleteFile(currentDir+name);
				break;
			case 2://创建
				try {
					util.createFileRoom(currentDir+name);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 3://重命名
				util.reNameFile(currentDir+name, currentDir+rename);
				break;
			}
		}
	}
	

	public void sendmsg(OutputStream pout) throws Exception{
		
		try {
			if ( !isGet ){
					if (isNeedXML){
						sendxml(currentDir,pout);
					}else{
					    if (!isFlash_UpLoad)
					        sendHtmlFile(pout,currentDir);
					    else
					        sendOk(pout);
					}
			}else{
				// A GET path whose last segment holds a dot is served as a file, from assets if it
				// has the asset marker and from storage otherwise; any other path gets an HTML
				// page.
				if (isFile(currentDir)) {
					
					boolean res=isResFile(currentDir);
					if (res)
						sendResFile(currentDir,pout);
					else
						sendDirFile(currentDir,pout);
					
				}else{
					sendHtmlFile(pout,currentDir);
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same scan as readBodyHead, used for the request head.
	 */
	private byte[] readHead(InputStream input) throws IOException{
		
		ByteArrayOutputStream outhead = new ByteArrayOutputStream();
		byte[] spit = new byte[3];

		while (true) {

			int read = input.read();
			if (read == -1) {
				break;
			}

			if (read != 13) {
				outhead.write(read);
				continue;
			}
			
			read = input.read(spit);
			if (read == -1) {
				outhead.write(read);
			}else if (spit[0] == 10 && spit[1] == 13 && spit[2] == 10){
				outhead.write(spit,0,read);
				break;
			}else {
				
				outhead.write(spit,0,read);
			}
		}
		byte[] heads = outhead.toByteArray();
		return heads;
	}
	
	private void sendxml(String dir, OutputStream pout) throws IOException{
		FileUtil util=new FileUtil();
		// The status and headers go out before XmlUtil writes the listing built from
		// FileUtil.readFile.
		ArrayList<HashMap<String, String>> list= util.readFile(dir);
		
		XmlUtil mXml=new XmlUtil();
		byte[] shead=RESPONSE_HEAD[0].getBytes("utf-8");
		pout.write(shead);
		mXml.createXml(list, pout);
	}
	
	private void sendOk(OutputStream pout) throws IOException{
        byte[] shead=RESPONSE_HEAD[1].getBytes("utf-8");
        pout.write(shead);
    }
	
	private void sendResFile(String dir,OutputStream pout) throws IOException{
		
		InputStream sin=null;
		String s1;
		
		// Example: "/x/android_asset_res/js/app.js" becomes "/js/app.js", gets type 1, and opens
		// asset "js/app.js".
		int index=dir.indexOf(android_asset_res);
		if (index>-1){
			dir=dir.substring(index+android_asset_res.length());
		}
		
		int s=fileType(dir);
		if (s>=0){
			int b1=dir.indexOf('/');
			if (b1==0)
				s1=dir.substring(1);
			else 
				s1=dir;
			try {
				sin=new BufferedInputStream(mContext.getResources().getAssets().open(s1));
				if (sin!=null){
					// available() is used as the body length; any exception is swallowed, so
					// nothing more is written.
					int cLength=sin.available();
					String strLength="Content-Length: "+cLength;
					String strsend=HEAD[s]+strLength+"\r\n\r\n";
					byte[] hb=strsend.getBytes();
					pout.write(hb);
					
					byte[] buffer = new byte[1024];
					int len =-1;
					while((len=sin.read(buffer))!=-1){
					    pout.write(buffer,0,len);
					}
				}
			} catch (Exception e) {
			}finally{
				if (sin!=null)
					sin.close();
			}
		}
	}
	
	private void sendDirFile(String dir,OutputStream pout) throws Exception{
		
		InputStream sin=null;
		
		try {
			FileUtil util=new FileUtil();
			sin= new BufferedInputStream(util.readFileContent(dir));
			
			if (sin!=null){
				// Content-Length comes from available() on the buffered stream; errors leave the
				// response unwritten.
				int cLength=sin.available();
				String strLength="Content-Length: "+cLength;
				String strsend=RESPONSE_HEAD[2]+strLength+"\r\n\r\n";
				byte[] hb=strsend.getBytes();
				pout.write(hb);

				byte[] buffer = new byte[1024];
				int len =-1;
				while((len=sin.read(buffer))!=-1)
					 pout.write(buffer,0,len);
			}
		} catch (Exception e) {
		}finally{
			if (sin!=null)
				sin.close();
		}

	}
	
	private void sendZipFile(String dir,OutputStream pout) throws Exception{
		
		InputStream sin;

		FileUtil util=new FileUtil();
		sin= util.readFileContent(dir);
		
		// The single zip entry is named after the last path segment.
		int r1=dir.lastIndexOf('/');
		String fileName=dir.substring(r1+1);
		if (sin!=null){
			int cLength=sin.available();
			String strLength="Content-Length: "+cLength;
			String s=strLength;

			// No Content-Length is sent, because the compressed size is not known before
			// streaming.
			byte[] hb=RESPONSE_HEAD[3].getBytes();
			pout.write(hb);
			
			ZipOutputStream gzip = new ZipOutputStream(pout);
			ZipFiles(sin, fileName, gzip);
			// Closing the ZipOutputStream also closes pout.
			gzip.close();sin.close();
			

		}
	
	}
	
	private void sendHtmlFile(OutputStream pout,String dir) throws IOException{
		
		BufferedInputStream sin=null;
		String htmlFile="wifiio/index.html";
		// "/" or null gives index.html, any longer path gives manager.html, and "" keeps the
		// index.html default.
		if (dir==null || dir.equals("/")){
			htmlFile="wifiio/index.html";
		}else if( dir!=null && dir.length()>1){
			htmlFile="wifiio/manager.html";
		}

		try {
			sin=new BufferedInputStream(mContext.getResources().getAssets().open(htmlFile));
			if (sin!=null){
				
				int cLength=sin.available();
				String strLength="Content-Length: "+cLength;
				String strsend=HEAD[0]+strLength+"\r\n\r\n";
				byte[] hb=strsend.getBytes();
				pout.write(hb);
				
				int len =-1;
				byte[] buffer = new byte[4096];
				while((len=sin.read(buffer))!=-1)
					pout.write(buffer,0,len);
					
				pout.flush();
			}
		} catch (Exception e) {

		}finally{
			sin.close();
		}
	}
	
	private int fileType(String sfile){
		
		// Defaults to the last HEAD entry when no extension matches.
		int re=HEAD.length-1;
		
		for ( int i=0 ; i<FType.length ; i++ ){
			// An extension is matched anywhere after index 0, not only at the end, and the first
			// in FType order wins, so "/a.js.png" is typed as JavaScript.
			int index=sfile.indexOf(FType[i]);
			if (index>0){
				re=i;
				break;
			}
		}
		return re;
	}
	
	private boolean isFile(String sfile){
		
		boolean re=false;
		if (sfile==null || sfile.length()==0 )
			re= false;
		else{
			// True only when the part after the last '/' has a dot past its first character:
			// "/sdcard/a.txt" is true, while "/sdcard/.hidden", "/sdcard/" and paths without '/'
			// are false.
			int last=sfile.lastIndexOf('/');
			if (last>=0)
				if (sfile.length()>(last+1)){
					sfile=sfile.substring(last+1);
					if (sfile.indexOf('.')>0)
						re= true;
				}
		}
		return re;
	}
	
	private boolean isResFile(String sfile){
		
		boolean re=false;
		if (sfile==null || sfile.length()==0 )
			re= false;
		else{
			int last=sfile.indexOf(android_asset_res);
			if (last>=0)
				re=true;
		}
		return re;
	}
	
	private void ZipFiles(InputStream inputStream, String fileString,
			ZipOutputStream zipOutputSteam) throws Exception {
		
		if(zipOutputSteam == null)
			  return;
		
		ZipEntry zipEntry=new ZipEntry(fileString);
		
		zipOutputSteam.putNextEntry(zipEntry);

		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = inputStream.read(buffer)) != -1) {
			zipOutputSteam.write(buffer, 0, len);
		}

		zipOutputSteam.closeEntry();

	}
	
	private boolean sendToTorsaZa(String path, int action){
	    boolean result=true;
	    try {
	        Intent intent = new Intent();
	        intent.setAction("android.intent.action.VIEW");
	        intent.addCategory("android.intent.category.DEFAULT");
	        // Action 0 maps to the add URI and 1 to the delete URI, each with the path encoded;
	        // any other action parses the raw path as the URI.
	        switch (action) {
            case 0:
                //添加
                path="kr://bookshelf:1977/add?id="+Uri.encode(path);
                break;
            case 1:
                //删除
                path="kr://bookshelf:1977/del?id="+Uri.encode(path);
                break;
                
            }
	        Uri uri = Uri.parse(path);
	        intent.setData(uri);
	        mContext.startActivity(intent);
	    } catch (Exception | Error ex) {
	        result=false;
	    }
	    return result;
	}
	
}
