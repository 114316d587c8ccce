/*
 * Connects a Bukkit server to a remote ban-sharing web service and to two public lookup APIs. Most
 * methods open a URLConnection to one endpoint and write a form-encoded body, usually the player
 * UUID without dashes, a server key and the server port. They then read the first reply line.
 * checkError turns known numeric codes into messages and returns "noerr" for anything else, so
 * callers either compare with "Sucess" or treat "noerr" as a data line to split on ":" or "-:-".
 * Results reach people as sender messages, broadcasts limited to the "omc.report" permission,
 * kicks, or OMC.playerCom helpers.
 */
package ca.zendarel.com;

import ca.zendarel.lib.API;
import ca.zendarel.lib.Reference;
import ca.zendarel.omc.OMC;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WebsiteCom {
	/**
	 * Shown to kicked players as the place to dispute a ban; checkBan is the only method here that
	 * reads it.
	 */
	public String comlink = "omc.banservice.example";
	/**
	 * Holds OMC.KEY as it was when this object was built; the requests below read OMC.KEY itself,
	 * not this field.
	 */
	public String key = OMC.KEY;
	
	public int getRep(Player p){
		int rep = 0;
		return rep;
	}
	
	/**
	 * Sends only this server's port to the key-generation endpoint and shows the first reply line
	 * to the sender, framed by yellow rules, as the server key. The reply is shown raw, without
	 * checkError, and failures only print a stack trace.
	 */
	public void registerServer(CommandSender p){
		try {
			URL url = new URL("https://api.banservice.example/omc/gen.php");
			
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("port=" + Bukkit.getServer().getPort());
			// Asking for the input stream makes the connection send the request with the body
			// printed so far, so every print must come first.
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			// Only the first line is read; an empty reply gives null, which the concatenation
			// below shows as the text "null".
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = br.readLine();		
			
			p.sendMessage(ChatColor.YELLOW + "--------------- Server Key ---------------");
			p.sendMessage(ChatColor.GREEN + result);
			p.sendMessage(ChatColor.YELLOW + "------------------------------------------");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Matches the reply line exactly against a fixed table of codes. Any other line, including
	 * data such as "2:a:b" or "0:", leaves "noerr", which callers read as "no error, parse the
	 * data". A null argument throws NullPointerException at the first equals, and the callers'
	 * IOException handlers do not catch it.
	 */
	public String checkError(String err){
		String res = "noerr";
		
		// Maps API response codes to readable messages
		if(err.equals("0")){
			// Callers test for this exact spelling with equals, so changing it here means changing
			// every "Sucess" comparison in this class.
			res = "Sucess";
		} else
		if(err.equals("5")){
			res = "You already are on this case";
		} else
		if (err.equals("100")){
			res = "UUID not defined";
		}else
		if (err.equals("200")){
			res = "Account exists";
		}else
		if (err.equals("404")){
			res = "Could not connect to the database";
		}else
		if (err.equals("500")){
			res = "SID incorrect";
		}else 
		if (err.equals("600")){
			res = "This action has already been performed";
		}else 
		if (err.equals("800")){
			res = "Server not a master server";
		}else 
		if (err.equals("405")){
			res = "No results found/case missing";
		}else
		if (err.equals("601")){
			res = "Player not banned on the server";
		}else
		if (err.equals("602")){
			res = "Ban has already been disputed";
		}else
		if (err.equals("501")){
			res = "You must proof on the banning server";
		}else
		if (err.equals("406")){
			res = "No case was opened for that player";
		}else
		if (err.equals("801")){
			res = "Server is flagged. Contact us at http://omc.banservice.example/ to dispute the flag.";
			// Besides building the message, this code sets the shared OMC.flag, so any method that
			// passes its reply through checkError can flag the server.
			OMC.flag = true;
		}else
			if (err.equals("1")){
			res = "Maintenance Mode";
		}
		return res;
	}
	
	/**
	 * Posts a ban and reports the result. sid is sent twice, as serverid and as sid, together with
	 * the admin's name and this server's port. On "Sucess" the ban is announced through
	 * OMC.playerCom.bMsg; otherwise the sender is told it failed.
	 */
	public void banPlayer(UUID u, String sid, String r, CommandSender sender, String bannedplayer){
		try{
			URL url = new URL("https://api.banservice.example/omc/ban.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			// Dashes are removed, so 550e8400-e29b-41d4-a716-446655440000 is sent as
			// 550e8400e29b41d4a716446655440000.
			ps.print("uuid=" + u.toString().replaceAll("-", ""));
			ps.print("&serverid=" + sid);
			// The reason is URL-encoded, so spaces, & or = in it cannot break into separate form
			// fields.
			ps.print("&reason=" + URLEncoder.encode(r, "UTF-8"));
			ps.print("&admin=" + sender.getName());
			ps.print("&sid=" + sid);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			// Reading the reply is what sends the request; the code is then mapped to a message
			// before it is compared.
			String result = checkError(br.readLine());
			
			if(result.equals("Sucess")){
				OMC.playerCom.bMsg(ChatColor.AQUA + sender.getName() + ChatColor.DARK_RED +" has banned " + ChatColor.AQUA + bannedplayer + ChatColor.DARK_RED + " for the reason: " + ChatColor.YELLOW + r);
			} else {
				sender.sendMessage(Reference.NAME + ChatColor.RED + "An error has occured during the ban. ERROR: " + result);
				sender.sendMessage(Reference.NAME + ChatColor.RED + "Please note that the player has not been banned.");
			}
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Only the IOException path tells the sender the ban did not happen; a malformed URL
			// only prints the trace.
			sender.sendMessage(Reference.NAME + ChatColor.RED + "Please note that the player has not been banned.");
		}
	}
	
	/**
	 * Looks a name up in the public Minecraft profile API and returns its id with the JSON quotes
	 * stripped. Any exception, such as an empty body for an unknown name or a missing id field,
	 * gives the string "null", never Java null.
	 */
	public String nameToUUID(String name){
		String uuid = "";
		try{
		    Gson gson = new Gson();
		    String json = API.readJsonFromUrl("https://api.mojang.com/users/profiles/minecraft/" + name);
		    JsonObject jo = gson.fromJson(json, JsonObject.class);
		    // toString on a JSON string keeps its quotes, e.g. "\"abc\"", so the quotes are
		    // removed to leave abc.
		    uuid = jo.get("id").toString().replace("\"", "");
		    // An id equal to the text IllegalArgumentException is also turned into "null".
		    if(uuid.equals("IllegalArgumentException")){
		    	uuid = "null";
		    }
		} catch (Exception e){
			uuid = "null";
		}
		return uuid;
	}
	
	/**
	 * Returns true when the player has been kicked and false when they may stay; every return path
	 * that kicks returns true. Ban details are broadcast to holders of "omc.report" and sent to
	 * the player.
	 */
	public boolean checkBan(Player p){
		try {
			URL url = new URL("https://api.banservice.example/omc/cban.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + p.getUniqueId().toString().replaceAll("-", ""));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = br.readLine();
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			// A known code means the lookup failed, and the player is kicked with its message.
			// "noerr" means the line carries ban data.
			String iferror = checkError(result);
			
			int reps = 0;
			
			if(iferror.equals("noerr")){
				// "0:" is the reply for a player with no bans.
				if(result.equals("0:")){
					Bukkit.broadcast(Reference.NAME + ChatColor.GREEN + p.getName() + " has no bans on record!", "omc.report");
					return false;
				}
				// A reply with this marker carries the local ban reason. Removing the marker, e.g.
				// "-bannedonserver:Hacking", leaves "Hacking" for the kick screen.
				if(result.contains("-bannedonserver:")){
					String reason = result.replaceAll("-bannedonserver:", "");
					p.kickPlayer(""+ChatColor.DARK_RED+"You have been banned!"+"\n \n"+"Reason: " + ChatColor.GRAY +reason + ChatColor.DARK_RED + "\n" + "Please dispute on a master server or at " + comlink);
					return true;
				}
				// The line is a count followed by pairs of fields. split without a limit drops
				// trailing empty fields, so "2:a:b:c:d:" gives [2,a,b,c,d].
				String[] info = result.split(":");
				Bukkit.broadcast(Reference.NAME + ChatColor.RED+p.getName() + " has " + ChatColor.GREEN + info[0] + ChatColor.RED + " bans on record.", "omc.report");
				OMC.playerCom.sMsg(p, ChatColor.RED + "You have " + ChatColor.GREEN + info[0]+ ChatColor.RED + " bans on record.");

				// Steps over the pairs and shows the second field of each before the first. For
				// [2,a,b,c,d] it shows "b: a" and then "d: c". The bound length-1 keeps info[i+1]
				// in range, so an unpaired last field is skipped.
				for(int i = 1; i < (info.length-1);i+=2){
					OMC.playerCom.sMsg(p, (ChatColor.AQUA + info[i+1] + ": " + info[i]));
					Bukkit.broadcast(Reference.NAME + ChatColor.AQUA + info[i+1] + ": " + info[i], "omc.report");
				}
				// A count strictly above OMC.minrep kicks, so a count equal to it is let in. A
				// non-numeric count throws NumberFormatException, which the handlers below do not
				// catch.
				reps = Integer.parseInt(info[0]);
				if(reps>OMC.minrep){
					p.kickPlayer(""+ChatColor.DARK_RED+"You have been banned!"+"\n \n"+"Reason: " + ChatColor.GRAY +"Ban total greater than the maximum allowed"+ ChatColor.DARK_RED + "\n" + "Please dispute at " + comlink);
					return true;
				}
			} else {
				p.kickPlayer(ChatColor.DARK_RED + "Unable to connect to the ban server. Reason: " + iferror);
				return true;
			}
			
			return false;
			
		} catch (MalformedURLException e) {
			// Any failure to reach the service kicks the player, so no one stays on the server
			// while it is unreachable.
			p.kickPlayer(ChatColor.RED + "Connection to the OMC API is down.");
			return true;
		} catch (IOException e) {
			p.kickPlayer(ChatColor.RED + "Connection to the OMC API is down.");
			return true;
		}

	}
	/**
	 * Posts the offline player's dash-free UUID with this server's key and port to the removal
	 * endpoint, then reports the mapped result to the sender.
	 */
	@SuppressWarnings("deprecation")
	public void unbanPlayer(CommandSender s, OfflinePlayer banned){
		try{
			URL url = new URL("https://api.banservice.example/omc/rban.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + banned.getUniqueId().toString().replaceAll("-", ""));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			if(result.equals("Sucess")){
				s.sendMessage(Reference.NAME + ChatColor.GREEN + banned.getName()+ " has been unbanned!");
			} else {
				s.sendMessage(Reference.NAME + ChatColor.RED + "There has been an error in the unban: " + result);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same removal request for a raw UUID string, with or without dashes. The parameter
	 * named UUID hides java.util.UUID in this method, so UUID.replaceAll is the String method. The
	 * confirmation shows the string as it was passed.
	 */
	public void unbanPlayer(CommandSender s, String UUID){
		try{
			URL url = new URL("https://api.banservice.example/omc/rban.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + UUID.replaceAll("-", ""));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			if(result.equals("Sucess")){
				s.sendMessage(Reference.NAME + ChatColor.GREEN + UUID+ " has been unbanned!");
			} else {
				s.sendMessage(Reference.NAME + ChatColor.RED + "There has been an error in the unban: " + result);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the reply maps to "Sucess". Every other code, any unrecognised line and any
	 * exception give false.
	 */
	public boolean isMaster(){
		try{
			URL url = new URL("https://api.banservice.example/omc/master.php");
			
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			// The body starts with "&", so it reads as an empty pair followed by sid and port.
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			if(!result.equals("Sucess")){
				return false;
			}else {
				return true;
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;

	}
	
	/**
	 * Opens a dispute against the named server (sent as oserver). It uses the given sid, not
	 * OMC.KEY, and URL-encodes the reason. Success is confirmed through OMC.playerCom.sMsg.
	 */
	public void openTicket(UUID u, String sid, CommandSender sender, String server, String reason){
		try{
			URL url = new URL("https://api.banservice.example/omc/cticket.php");
			
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + u.toString().replaceAll("-", ""));
			ps.print("&oserver=" + server);
			ps.print("&reason=" + URLEncoder.encode(reason, "UTF-8"));
			ps.print("&sid=" + sid);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			if(result.equals("Sucess")){
				OMC.playerCom.sMsg(sender, ChatColor.GREEN + "Your dispute has been opened! The server owner will be notified to add evidence, and then it will be reviewed by random players!");
			} else{
				sender.sendMessage(Reference.NAME + ChatColor.RED + "An error has occured during the ticket creation. ERROR: " + result);
				sender.sendMessage(Reference.NAME + ChatColor.RED + "Please note that the ticket has not been opened.");
			}
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
		} catch (MalformedURLException e) {
			// Failures print only a short tag to standard output; only the IOException path tells
			// the sender that no ticket was opened.
			System.out.println("MalformedURL");
		} catch (IOException e) {
			System.out.print("IOException");
			sender.sendMessage(Reference.NAME + ChatColor.RED + "Please note that the ticket has not been opened.");
		}
	}
	
	/**
	 * Broadcasts this server's open disputes to holders of "omc.report". sid is always OMC.KEY.
	 * The out field carries SID when remote is true and the literal NA otherwise. remote is a
	 * boxed Boolean, so null throws NullPointerException at the if.
	 */
	public void checkDisputes(String SID, Boolean remote){
		try{
			URL url = new URL("https://api.banservice.example/omc/ticket.php");
			
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			if(remote){
				ps.print("&out=" + SID);
			} else {ps.print("&out=NA");}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = br.readLine();

			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			String iferror = checkError(result);
			
			if(iferror.equals("noerr")){
				if(result.equals("0:")){
					return;
				}
				// The limit -1 keeps trailing empty fields, so "1:x:" gives [1,x,""]. The line is
				// a count followed by pairs of an identifier and a reason.
				String[] info = result.split(":", -1);
				Bukkit.broadcast("[OMC] " + ChatColor.RED + "There are currently " + info[0] + " ban disputes for your server.", "omc.report");
				// info[i+1] is read without a bounds check, so an even-length array, such as from
				// "1:x", throws ArrayIndexOutOfBoundsException on its last step.
				for(int i = 1; i < info.length;i+=2){
					// If the server has seen a player for this value, that player's name is shown;
					// otherwise the raw value is shown as a UUID.
					if(Bukkit.getOfflinePlayer(info[i]).hasPlayedBefore()){
						Bukkit.broadcast(Reference.NAME + ChatColor.AQUA+"Name: " + Bukkit.getOfflinePlayer(info[i]).getName(), "omc.report");
					} else{
						Bukkit.broadcast(Reference.NAME + ChatColor.AQUA+"UUID: " + info[i], "omc.report");
					}
					Bukkit.broadcast(Reference.NAME +ChatColor.AQUA +"Dispute Reason: " + info[i+1], "omc.report");
				}
			} else {
				Bukkit.broadcast(ChatColor.DARK_RED + "Unable to connect to the dispute system. Reason: " + iferror, "omc.report");
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads evidence for a dispute. The uuid string loses its dashes, the reason and proof URL
	 * are URL-encoded, and the given sid is used rather than OMC.KEY. On success the reason and
	 * URL are echoed back to the sender.
	 */
	public void uploadProof(String uuid, CommandSender sender, String sid, String reason, String proofUrl){
		try{
			URL url = new URL("https://api.banservice.example/omc/proof.php");
			
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + uuid.replaceAll("-", ""));
			ps.print("&reason=" + URLEncoder.encode(reason, "UTF-8"));
			ps.print("&port=" + Bukkit.getServer().getPort());
			ps.print("&url=" + URLEncoder.encode(proofUrl, "UTF-8"));
			ps.print("&sid=" + sid);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			if(result.equals("Sucess")){
				OMC.playerCom.sMsg(sender,ChatColor.GREEN + "Your proof has been uploaded and will now be reviewed. Uploaded Proof: ");
				OMC.playerCom.sMsg(sender,reason);
				OMC.playerCom.sMsg(sender,proofUrl);
			} else{
				sender.sendMessage(Reference.NAME + ChatColor.RED + "An error has occured during proof uploading. ERROR: " + result);
				sender.sendMessage(Reference.NAME + ChatColor.RED + "Please note that the proof has not been uploaded. If this occurs consistantly, contact support!");
			}
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
		} catch (MalformedURLException e) {
			System.out.println("MalformedURL");
		} catch (IOException e) {
			System.out.print("IOException");
		}
	}
	
	/**
	 * Shows a waiting staff message to the player. "0:" means there is none, and a known code is
	 * ignored without a message. Any other line is shown with its first character dropped, e.g.
	 * "#Hi" becomes "Hi". An empty line throws StringIndexOutOfBoundsException.
	 */
	public void checkMessage(Player p){
		try{
			URL url = new URL("https://api.banservice.example/omc/cmessage.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + p.getUniqueId().toString().replaceAll("-", ""));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = br.readLine();
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			String iferror = checkError(result);
			
			if(iferror.equals("noerr")){
				if(result.equals("0:")){
					return;
				}
				OMC.playerCom.sMsg(p, ChatColor.GOLD + "OMC staff has contacted you! Your message is below.");
				OMC.playerCom.sMsg(p, ChatColor.WHITE + result.substring(1, result.length()));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Assigns a case to the player and shows its details. The reply is split on "-:-" into six
	 * fields in a fixed order: server id, banned UUID, case id, proof, URL and dispute reason. A
	 * reply with fewer fields throws ArrayIndexOutOfBoundsException.
	 */
	public void acceptCase(Player p){
		try{
			URL url = new URL("https://api.banservice.example/omc/case.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + p.getUniqueId().toString().replaceAll("-", ""));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = br.readLine();
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
			String iferror = checkError(result);
			
			if(iferror.equals("noerr")){
				if(result.equals("0:")){
					return;
				}
				String[] info = result.split("-:-", -1);
				OMC.playerCom.sMsg(p, ChatColor.AQUA + "You have been accepted into a case. Do not lose this information!");
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "ServerID: " + info[0]);
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "BannedUUID: " + info[1]);
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "CaseID: " + info[2]);
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "ProofDes: " + info[3]);
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "URL: "+ info[4]); 
				OMC.playerCom.sMsg(p, ChatColor.WHITE + "DisputeReason: " + info[5]); 
				// The case id in info[2] is the value the player must pass to the judge command,
				// which ends up in judge below.
				OMC.playerCom.sMsg(p, ChatColor.GOLD + "When your ready to make a verdict, use /omc case judge " + info[2] + " <Guilty/NotGuilty>");
			}else {
				OMC.playerCom.sMsg(p, ChatColor.DARK_RED + "Unable to connect to the case database. Reason: " + iferror);
				return;
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries a public ban-lookup API for the given name. It returns one "key: value" line for
	 * each ban_info entry of every service whose count is above zero. On any exception, such as a
	 * missing field, it returns the entries collected up to that point.
	 */
	public ArrayList<String> checkFishBans(String other){
		ArrayList<String> ban = new ArrayList<String>();
		try{
		    Gson gson = new Gson();
		    String json = API.readJsonFromUrl("http://api.fishbans.com/bans/"+other);
		    JsonObject jo = gson.fromJson(json, JsonObject.class);
		    JsonObject bans = jo.get("bans").getAsJsonObject();
		    JsonObject service = bans.get("service").getAsJsonObject();
		    for(Map.Entry<String, JsonElement> entry:service.entrySet()){
		    	// Looking up entry.getKey() gives the same element as entry.getValue().
		    	JsonObject info = service.get(entry.getKey()).getAsJsonObject();
		    	int numbans = info.get("bans").getAsInt();
		    	if(numbans>0){
		    		JsonObject baninfo = info.get("ban_info").getAsJsonObject();
		    		for(Map.Entry<String, JsonElement> catz:baninfo.entrySet()){
		    			// The value is a JsonElement, so string values keep their quotes, e.g. a
		    			// value Griefing under key ServerA becomes ServerA: "Griefing".
		    			ban.add(catz.getKey() + ": " + catz.getValue());
		    		}
		    	}
		    }
		    return ban;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ban;
	}
	
	/**
	 * Sends the player's verdict on a case. The case id is URL-encoded, and guilty is sent as
	 * verdict=1 and not guilty as verdict=0.
	 */
	public void judge(Player p, String caseid, boolean guilty){
		try{
			URL url = new URL("https://api.banservice.example/omc/verdict.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("uuid=" + p.getUniqueId().toString().replaceAll("-", ""));
			ps.print("&caseid=" + URLEncoder.encode(caseid, "UTF-8"));
			ps.print("&sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			if(guilty){
				ps.print("&verdict=1");
			} else {
				ps.print("&verdict=0");
			}
			
			
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String result = checkError(br.readLine());
			if(result.equals("Sucess")){
				OMC.playerCom.sMsg(p,ChatColor.GREEN + "Thank you for your verdict!");
			} else{
				p.sendMessage(Reference.NAME + ChatColor.RED + "An error has occured during verdict uploading. ERROR: " + result);
			}
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the given key, not OMC.KEY, with the port. The reply is never read; the input stream
	 * is requested only so that the request is sent.
	 */
	public void flagServer(String KEY){
		try{
			URL url = new URL("https://api.banservice.example/omc/flag.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("sid=" + KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the reply is the code that maps to "Sucess", compared without case. Both
	 * branches request the input stream and close the writer before returning.
	 */
	public boolean checkForCase(){
		try{
			URL url = new URL("https://api.banservice.example/omc/ccase.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String result = checkError(br.readLine());
			
			if(result.equalsIgnoreCase("Sucess")){
				@SuppressWarnings("unused")
				InputStream instream = con.getInputStream();
				ps.close();
				return true;
			} else {
				@SuppressWarnings("unused")
				InputStream instream = con.getInputStream();
				ps.close();
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shows a case's status to the player. The reply skips checkError, so a code such as "404" is
	 * split as if it were case data. A null reply throws NullPointerException at the equals.
	 */
	public void caseStatus(Player p, String caseid){
		try {
			URL url = new URL("https://api.banservice.example/omc/fcase.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			ps.print("&caseid=" + URLEncoder.encode(caseid, "UTF-8"));
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String out = br.readLine();
			
			if(out.equals("0:")){
				OMC.playerCom.sErrMsg(p, "No case found with that id!");
				
			} else {
				// At least six "-:-" fields are needed. They are shown in the order 0, 1, 5, 2, 3,
				// 4, so the dispute reason in info[5] comes before the proof fields.
				String[] info = out.split("-:-", -1);
				OMC.playerCom.sMsg(p, ChatColor.GREEN + "Case found!");
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Open Case Slots: " + info[0]);
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Completed: " + info[1]);
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Dispute Reason: " + info[5]);
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Admin Proof: " + info[2]);
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Admin URL: " + info[3]);
				OMC.playerCom.sMsg(p, ChatColor.GRAY + "Verdict: " + info[4]);
			}
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the case ids opened under the player's account, after printing the raw reply to
	 * standard output. "0:" means there are none.
	 */
	public void getCaseIDs(Player p){
		try{
			URL url = new URL("https://api.banservice.example/omc/cscase.php");
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			
			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print("sid=" + OMC.KEY);
			ps.print("&port=" + Bukkit.getServer().getPort());
			ps.print("&uuid=" + p.getUniqueId().toString().replace("-", ""));
			
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String out = br.readLine();
			System.out.println(out);
			if(out.equals("0:")){
				OMC.playerCom.sErrMsg(p, "No cases have been opened under your account!");				
			} else {
				// Every field is kept except "-1", joined with spaces, so "12:-1:15" shows "12 15
				// " with a trailing space.
				String[] info = out.split(":");
				OMC.playerCom.sMsg(p, ChatColor.GREEN  + "Cases found!");
				
				String cases = "";
				for(String s : info){
					if(!s.equals("-1")){
						cases += s + " ";
					}
				}
				
				OMC.playerCom.sMsg(p, ChatColor.GRAY + cases);
			}
			
			@SuppressWarnings("unused")
			InputStream instream = con.getInputStream();
			ps.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
