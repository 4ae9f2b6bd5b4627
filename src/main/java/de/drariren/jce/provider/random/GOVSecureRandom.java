package de.drariren.jce.provider.random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SecureRandom SPI that takes its seed from /dev/random on Unix. On Windows the seed is derived from a stored
 * seed file in the user home, data of temporary files or, as fallback, user input.
 */
public class GOVSecureRandom extends SecureRandomSpi
{
  /**
   * Log
   */
  private static final Logger LOG = LogManager.getLogger(GOVSecureRandom.class);

  /**
   * Serial
   */
  private static final long serialVersionUID = -3725761671014770471L;

  /**
   * Length of the buffer for the state of the random number generator
   */
  private static final int STATE_LENGTH = 20;

  /**
   * Algorithm to create a digest from the output
   */
  private static final String OUTPUT_DIGEST_ALG = "SHA-1";

  /**
   * Algorithm to create the digest for the next state
   */
  private static final String STATE_DIGEST_ALG = "RIPEMD160";

  /**
   * Filename of the random store containing the last bytes of the previous run
   */
  private static final String RND_STORE_FILENAME = ".gov.rnd";

  /**
   * Current state of the random number generator
   */
  private byte[] state;

  /**
   * Initial state of the random number generator
   */
  private static byte[] next_seed = new byte[STATE_LENGTH];

  public static final int BUFFER_LENGTH = 64;

  private static final int TMP_DATA_LEN = 100000;

  /**
   * Buffer for random bytes
   */
  private byte[] rndBuffer = new byte[STATE_LENGTH];

  /**
   * Pointer to the last read position of <code>rndBuffer</code>
   */
  private int rndBufferPointer = rndBuffer.length;

  /**
   * Digest for the output of the random number generator
   */
  private MessageDigest mdPRNG;

  /**
   * Digest used to create the next state of the random number generator
   */
  private MessageDigest mdState;

  /**
   * Controller to get user input
   */
  private static GOVSecureRandomController secureRandomController = null;

  /**
   * inited for init seed once
   */
  private static boolean inited = false;

  /**
   * Builds the shared seed once per class; later calls return early. On Windows, the stored seed
   * file, a digest of the time, and temp-file or user-input data are mixed together, and the
   * result is written back. Elsewhere the seed is read from /dev/random.
   */
  private static void initSeed()
  {
    if (inited)
    {
      return;
    }
    final byte[] store = new byte[STATE_LENGTH];
    // A missing os.name property would throw a NullPointerException here.
    if (System.getProperty("os.name").indexOf("Windows") > -1)
    {
      FileInputStream storeIn = null;
      MessageDigest md;
      try
      {
        md = MessageDigest.getInstance(OUTPUT_DIGEST_ALG);
      }
      catch (NoSuchAlgorithmException e1)
      {
        throw new IllegalStateException(e1.getMessage());
      }
      try
      {
        storeIn = new FileInputStream(System.getProperty("user.home") + "/" + RND_STORE_FILENAME);
        // A short or missing store file leaves the rest of the 20 bytes zero. Errors are ignored
        // so that the time and temp-file data still feed the seed.
        storeIn.read(store);
      }
      catch (IOException e)
      {
        //ignore
      }
      finally
      {
        try
        {
          if (storeIn != null)
          {
            storeIn.close();
          }
        }
        catch (IOException e)
        {
          //ignore
        }
      }
      final long time = System.currentTimeMillis();
      // Only 10 bits of the time go in: the low byte plus two bits of the next byte.
      final byte[] sha1time = md.digest(new byte[]{(byte)(time & 0xFF), (byte)(time >> 8 & 0x03)});
      // SHA-1 yields 20 bytes, which matches STATE_LENGTH, so every byte of store is covered.
      for (int i = 0; i < sha1time.length; i++)
      {
        store[i] ^= sha1time[i];
      }

      byte[] rndTmp;
      try
      {
        // Each failure path falls back to the user-input dialog. That call blocks until
        // BUFFER_LENGTH bytes have been gathered, and otherwise throws IllegalStateException.
        rndTmp = getRandomnessFromTempFiles();
      }
      catch (IOException e)
      {
        LOG.error("Ask for user gererated Random", e);
        rndTmp = new GOVSecureRandomUserInput(secureRandomController).getInputData();
      }
      catch (NoSuchAlgorithmException e)
      {
        LOG.error("Ask for user gererated Random", e);
        rndTmp = new GOVSecureRandomUserInput(secureRandomController).getInputData();
      }
      catch (IllegalStateException e)
      {
        LOG.error("Ask for user gererated Random", e);
        rndTmp = new GOVSecureRandomUserInput(secureRandomController).getInputData();
      }
      if (rndTmp == null)
      {
        throw new IllegalStateException("Error generating random seed bytes.");
      }
      md.reset();
      // The digest always gives 20 bytes, so the XOR loop over store stays within bounds.
      next_seed = md.digest(rndTmp);
      for (int i = 0; i < store.length; i++)
      {
        next_seed[i] ^= store[i];
      }
      // The new seed is saved so that the next run mixes it into its own seed.
      storeRandomBytes();
    }
    else
    {
      FileInputStream fis = null;
      try
      {
        fis = new FileInputStream("/dev/random");
        int count = 0;
        // read may return fewer bytes than asked, so the loop continues until all 20 are filled. A
        // return of -1 ends the loop with an IOException.
        for (int i = 0; i < STATE_LENGTH; i += count)
        {
          count = fis.read(next_seed, i, STATE_LENGTH - i);
          if (count > -1)
          {
            continue;
          }
          throw new IOException("Unable to read sufficient number of bytes from /dev/random.");
        }
      }
      catch (IOException e)
      {
        // On failure the bytes not yet read keep their previous value, which is all zero on the
        // first run.
        LOG.error("Problem with /dev/random", e);
      }
      finally
      {
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (IOException ioe)
          {
            /* ignored because we don't have anything we could do */
          }
        }
      }
    }
  }

  /**
   * Sets a {@link GOVSecureRandomController} to this {@link java.security.SecureRandom} implementation
   * 
   * @param controllerImpl a implementation of the {@link GOVSecureRandomController} interface.
   */
  public static void setController(GOVSecureRandomController controllerImpl)
  {
    secureRandomController = controllerImpl;
  }

  /**
   * The seed comes from the same generator output as engineNextBytes.
   */
  @Override
  protected synchronized byte[] engineGenerateSeed(int numBytes)
  {
    final byte[] ret = new byte[numBytes];
    engineNextBytes(ret);
    return ret;
  }

  @Override
  protected synchronized void engineNextBytes(byte[] bytes)
  {
    LOG.info("");
    if (state == null)
    {
      init();
    }

    int numberBytesCopied = 0;
    while (true)
    {
      // The buffered digest output is used up first. A new state is computed only after the buffer
      // is empty.
      final int len = Math.min(rndBuffer.length - rndBufferPointer, bytes.length - numberBytesCopied);
      System.arraycopy(rndBuffer, rndBufferPointer, bytes, numberBytesCopied, len);
      rndBufferPointer += len;
      numberBytesCopied += len;
      if (numberBytesCopied == bytes.length)
      {
        break;
      }

      // The state is read as a signed two's-complement number, then incremented and mixed with 10
      // bits of time and a RIPEMD160 digest of itself.
      BigInteger nextState = new BigInteger(state);
      nextState = nextState.add(BigInteger.ONE);

      final long time = System.currentTimeMillis();
      final byte[] timeBytes = {(byte)(time & 0xFF), (byte)(time >> 8 & 0x03)};
      nextState = nextState.add(new BigInteger(timeBytes));

      mdState.reset();
      nextState = nextState.add(new BigInteger(mdState.digest(state)));
      // toByteArray may return 21 bytes because of a sign byte, or fewer than 20. The first 20
      // bytes at most are kept in a new zero-filled state of 20 bytes.
      final byte[] bigBytes = nextState.toByteArray();
      final int length = Math.min(bigBytes.length, STATE_LENGTH);
      state = new byte[STATE_LENGTH];
      System.arraycopy(bigBytes, 0, state, 0, length);

      mdPRNG.reset();
      // Each new 20-byte SHA-1 block refills the output buffer.
      rndBuffer = mdPRNG.digest(state);
      rndBufferPointer = 0;
    }
  }

  /**
   * state is given the shared seed before the first output is drawn. That 20-byte output becomes
   * next_seed, so the next instance does not start from the same state.
   */
  private void init()
  {
    LOG.info("");

    // The shared seed is read and replaced by one instance at a time.
    synchronized (GOVSecureRandom.class)
    {
      initSeed();

      try
      {
        mdPRNG = MessageDigest.getInstance(OUTPUT_DIGEST_ALG);
        mdState = MessageDigest.getInstance(STATE_DIGEST_ALG);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new IllegalStateException(e.getMessage());
      }
      state = next_seed;

      final byte[] tmp = new byte[STATE_LENGTH];
      // This recursion is safe because state has already been set.
      engineNextBytes(tmp);
      next_seed = tmp;

      inited = true;
    }
  }

  @Override
  protected synchronized void engineSetSeed(byte[] seed)
  {
    if (state == null)
    {
      init();
    }
    // The XOR can change the length of state, since toByteArray drops or adds sign bytes. The next
    // step of engineNextBytes gives it 20 bytes again.
    state = new BigInteger(state).xor(new BigInteger(seed)).toByteArray();
  }

  private static byte[] getRandomnessFromTempFiles() throws IOException, NoSuchAlgorithmException
  {
    // This property forces the user-input dialog path.
    if ("true".equals(System.getProperty("govcp.test.dialog")))
    {
      throw new IllegalStateException("dialog testing is on");
    }
    final File tmp = new File(System.getProperty("java.io.tmpdir"));
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    collectDataFromTempFiles(tmp, data);
    final byte[] dataArray = data.toByteArray();
    if (dataArray.length < TMP_DATA_LEN)
    {
      throw new IllegalStateException("Not enough data in temporary files found");
    }
    // The start offset is between 0 and 1023, taken from the clock. The data is hashed as a
    // rotation at that offset. With at least 100000 bytes present, start is always within range.
    final int start = (int)(System.currentTimeMillis() & 0x3ff);
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(dataArray, start, dataArray.length - start);
    md.update(dataArray, 0, start);
    return md.digest();
  }

  private static void collectDataFromTempFiles(File tmpDir,
                                               ByteArrayOutputStream baos) throws IOException
  {
    // Collection stops once just over TMP_DATA_LEN bytes have been gathered.
    if (baos.size() > TMP_DATA_LEN)
    {
      return;
    }
    // listFiles returns null for a directory that cannot be listed, which adds no data.
    final File[] dirList = tmpDir.listFiles();
    if (dirList == null)
    {
      return;
    }
    final byte[] tmp = new byte[1024];
    for (int i = 0; i < dirList.length; i++)
    {
      if (baos.size() > TMP_DATA_LEN)
      {
        return;
      }
      if (dirList[i].isDirectory() && dirList[i].canRead())
      {
        collectDataFromTempFiles(dirList[i], baos);
        continue;
      }
      else if (dirList[i].isFile() && dirList[i].canRead() && dirList[i].length() > 0)
      {
        FileInputStream fis = null;
        try
        {
          fis = new FileInputStream(dirList[i]);
          int c = 0;
          int num = 0;
          // At most 10 reads of up to 1024 bytes are taken from each file.
          while ((c = fis.read(tmp)) > -1 && (num++ < 10))
          {
            baos.write(tmp, 0, c);
          }
        }
        catch (IOException e)
        {
          //ignore
        }
        finally
        {
          if (fis != null)
          {
            try
            {
              fis.close();
            }
            catch (IOException e)
            {
              //ignore
            }
          }
        }
      }
    }
  }

  private static void storeRandomBytes()
  {
    FileOutputStream storeOut = null;
    try
    {
      storeOut = new FileOutputStream(System.getProperty("user.home") + "/" + RND_STORE_FILENAME);
      storeOut.write(next_seed);
    }
    catch (IOException ioe)
    {
      LOG.error("Can not open file with random data", ioe);
    }
    finally
    {
      try
      {
        if (storeOut != null)
        {
          storeOut.close();
        }
      }
      catch (IOException e)
      {
        //ignore
      }
    }
  }

  @Override
  public void finalize()
  {
    storeRandomBytes();
  }
}
