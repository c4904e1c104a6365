// Stand-in for the TV receiver app, which can't be had here. Run: java stubs/TvReceiver.java [address]
// Listens on TCP 19968 at the address (default 127.0.0.1) and reads the frames that the phone
// sends: 1 type byte, a 4-byte big-endian length, the payload. Type 0x01 (video, H.264) is written
// to cast-N.h264, 0x03 (audio, PCM 16-bit 48000 Hz stereo) to cast-N.pcm in the working folder, N
// being the connection's number; 0x02 (command) is printed as text. When a connection closes, its
// frame and byte counts are printed. The scan's probes (connect, then close) print no frames.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TvReceiver {
  static final int PORT = 19968;

  public static void main(String[] args) throws IOException {
    String address = args.length > 0 ? args[0] : "127.0.0.1";
    try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address))) {
      System.out.println("listening on " + address + ":" + PORT);
      for (int n = 1; ; n++) {
        Socket socket = server.accept();
        int id = n;
        new Thread(() -> serve(socket, id)).start();
      }
    }
  }

  static void serve(Socket socket, int id) {
    long[] frames = new long[3];
    long[] bytes = new long[3];
    OutputStream video = null;
    OutputStream audio = null;
    try (socket) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        int type;
        try {
          type = in.readUnsignedByte();
        } catch (EOFException e) {
          break;
        }
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        if (type == 0x01) {
          if (video == null) video = new FileOutputStream("cast-" + id + ".h264");
          video.write(payload);
          frames[0]++;
          bytes[0] += payload.length;
        } else if (type == 0x03) {
          if (audio == null) audio = new FileOutputStream("cast-" + id + ".pcm");
          audio.write(payload);
          frames[1]++;
          bytes[1] += payload.length;
        } else if (type == 0x02) {
          System.out.println("connection " + id + " command: " + new String(payload, StandardCharsets.UTF_8));
          frames[2]++;
        } else {
          System.out.println("connection " + id + " skipped frame of type " + type);
        }
      }
    } catch (IOException e) {
      System.out.println("connection " + id + " error: " + e);
    } finally {
      try {
        if (video != null) video.close();
        if (audio != null) audio.close();
      } catch (IOException e) {
        System.out.println("connection " + id + " error: " + e);
      }
    }
    if (frames[0] + frames[1] + frames[2] > 0) {
      System.out.println("connection " + id + " closed: video " + frames[0] + " frames " + bytes[0]
          + " bytes, audio " + frames[1] + " frames " + bytes[1] + " bytes, commands " + frames[2]);
    }
  }
}
