/*
 * Talks to the score backend through Backend.runPostXML. Each call builds a Backend.Message, signs
 * it with the config key and posts it. An anonymous Backend.Handler then turns the XML reply, an
 * HTTP error or an exception into a result object. submit yields the identifier the server gave a
 * new score, and toplist collects the ranked entries and the list size. HTTP errors and exceptions
 * reaching the handler come back as error strings in the result.
 */
package se.valranor.pinball.lib;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;

import se.valranor.config.PinballConfig;
import se.valranor.net.Backend;

public class ScoreSubmitter {
	
	public static class Toplist {
		public ArrayList<ToplistEntry> entries = new ArrayList<ToplistEntry>();
		public String error;
		public int maxSize;
	}
	
	/**
	 * Parses score and identifier from strings, so an absent or non-numeric attribute throws
	 * NumberFormatException.
	 */
	public static class ToplistEntry {
		public ToplistEntry(String name, String score, String identifier) {
			this.name = name;
			this.score = Long.parseLong(score);
			this.identifier = Integer.parseInt(identifier);
		}
		public String name;
		public long score;
		public int identifier;
	}
	
	/**
	 * Holds either the server identifier or an error text, depending on which constructor built
	 * it.
	 */
	public static class SubmitResult {
		public SubmitResult(Integer i) {
			identifier = i;
		}
		public SubmitResult(String e) {
			error = e;
		}
		public Integer identifier;
		String error;
	}
	
    private String game;
    private String client;

    /*
     * Create a score submitter that will send scores with game=game and client=client
     */
    public ScoreSubmitter(String game, String client) {
        this.game = game;
        this.client = client;
    }

    /**
     * Sends the plain score, the name via putEncoded, game, client, device model and the encrypted
     * payload.
     */
    public SubmitResult submit(Context context, String name, String score, String encrypted_score) {
		Backend.Message msg = new Backend.Message();
		msg.put("score", score).putEncoded("name", name).put("game", this.game).
			put("client", this.client).put("model", Build.MODEL).
			put("payload", encrypted_score);
		msg.sign(PinballConfig.nenaSigKey);
		
		// A one-element array lets the anonymous handler write the identifier; it stays -1 when no
		// element carries an identifier attribute.
		final int[] identifier = { -1 }; // java limitation...
		
		Backend.Handler<SubmitResult> h = new Backend.Handler<SubmitResult>() {
			public void begin() { }
			// Reads identifier from any element that has one, so the last such element wins.
			public void process(String localName, Attributes attributes) {
				String t = attributes.getValue("identifier");
				if (t != null)
					identifier[0] = Integer.parseInt(t);
			}
			public SubmitResult finish() {
				return new SubmitResult(identifier[0]);
			}
			public SubmitResult error(HttpResponse resp) {
				return new SubmitResult(resp.getStatusLine().toString());
			}
			public SubmitResult exception(Exception e) {
				return new SubmitResult(e.toString());
			}
		};

		return Backend.runPostXML(PinballConfig.nena_submit_uri, msg, h);
	}

	public Toplist toplist(Context context) {
		Backend.Message msg = new Backend.Message();
		msg.put("format", "xml").
			put("game", this.game).
			put("list", this.client);
		msg.sign(PinballConfig.nenaSigKey);
		// maxSize stays -1 unless a toplist element with a size attribute arrives.
		final Toplist toplist = new Toplist();
		toplist.maxSize = -1;
		Backend.Handler<Toplist> h = new Backend.Handler<Toplist>() {
			public void begin() { }
			public void process(String localName, Attributes attributes) {
				// An invalid element sets the error but parsing goes on, so entries may still be
				// added after it.
				if (localName.equals("invalid")) {
					toplist.error = "<server error>";
				}
				if (localName.equals("toplist")) {
					toplist.maxSize = Integer.parseInt(attributes.getValue("size"));
				}
				else if (localName.equals("entry")) {
					toplist.entries.add(new ToplistEntry(
							attributes.getValue("name"),
							attributes.getValue("score"),
							attributes.getValue("identifier")));
				}
			}
			public Toplist finish() {
				return toplist;
			}
			public Toplist error(HttpResponse resp) {
				toplist.error = resp.getStatusLine().toString();
				return toplist;
			}
			public Toplist exception(Exception e) {
				toplist.error = e.toString();
				return toplist;
			}
		};
		
		return Backend.runPostXML(PinballConfig.nena_toplist_uri, msg, h);
	}
}
