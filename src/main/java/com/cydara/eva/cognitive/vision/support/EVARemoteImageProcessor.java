/*
 * Sends one image to a remote annotate endpoint for text detection and wraps the parsed reply. The
 * constructor picks the endpoint and falls back to the default when none is given. processImage
 * builds the JSON request through createImageRequest, then posts it with HttpAgent using a timeout
 * read from properties. A status of 200 returns the parsed body; every other status and every
 * exception is logged and ends in the same shared TEXT_DETECT_ERROR being thrown.
 */
package com.cydara.eva.cognitive.vision.support;

import com.cydara.eva.cognitive.vision.EVAVisionComponent;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class EVARemoteImageProcessor {

  private static String  DEFAULT_API_ENDOPOINT = "https://vision.googleapis.com/v1/images:annotate";
  /**
   * Used only when the dmserver.timeout property is absent; 10 * 60 * 1000 gives 600000.
   */
  private static int DEFAULT_API_TIMEOUT = 10 * 60 * 1000;	//	10 minutes

  private Logger mLogger_ = null;
  private String apiEndpoint = DEFAULT_API_ENDOPOINT;

  public EVARemoteImageProcessor(String apiEndpointUrl, Logger logger) {
    mLogger_ = logger;
    // A null, empty or whitespace-only argument, such as "  " whose trimmed length is 0, falls
    // back to the default endpoint.
    apiEndpoint = (apiEndpointUrl == null || apiEndpointUrl.trim().length() <= 0)?
        DEFAULT_API_ENDOPOINT : apiEndpointUrl;
  }

  public EVARemoteImageProcessor(Logger logger) {
    this(DEFAULT_API_ENDOPOINT, logger);
  }

  public JSONObject processImage(String apiKey, String base64ImageContent)
    throws EVAVisionComponent.EVAVisonComponentException {
    try {

      String url = apiEndpoint + "?key=" + apiKey;
      // the API key is left out of the log
      mLogger_.trace("EVARemoteImageProcessor : processImage() : url=" + apiEndpoint);

      HttpAgent agent = new HttpAgent(url, 2, mLogger_);
      JSONObject postData = new JSONObject();
      JSONArray imageRequests = new JSONArray();
      JSONObject imageRequest = createImageRequest(base64ImageContent,"TEXT_DETECTION");
      imageRequests.put(imageRequest);
      // The body has the form
      // {"requests":[{"features":[{"type":"TEXT_DETECTION"}],"image":{"content":...}}]}, one
      // request for one image.
      postData.put("requests", imageRequests);

      mLogger_.trace("EVARemoteImageProcessor : processImage() : postData = "
        + postData.toString());

      agent.addHeader("Content-Type", "application/json");
      agent.setBinaryData(postData.toString().getBytes("UTF-8"));
      int timeout = PropertyReader.getIntegerProperty("dmserver.timeout", DEFAULT_API_TIMEOUT);
      agent.setTimeout(timeout);

      agent.execute();

      int respCode = agent.getStatus();

      mLogger_.debug("EVARemoteImageProcessor : processImage() : response.code = %d", respCode);

      // Only status 200 yields a result; any other code is logged with the error body and falls
      // through to the throw below.
      if (respCode == 200) {

        String response = new String(agent.getResponse(), "UTF-8");

        JSONObject retObj = new JSONObject();
        retObj.putOpt("format", "a");
        // The reply is wrapped as {"format":"a","result":...}; putOpt leaves the result key out
        // when the parsed value is null.
        retObj.putOpt("result", JSONUtils.getJsonObject(response, mLogger_));

        return retObj;
      }
      else {
        mLogger_.error("EVARemoteImageProcessor : processImage() : server error :"
          + " response.code=%d error.response=%s", respCode, agent.getResponseAsString());
      }
    }
    catch (Exception e) {
      mLogger_.error("EVARemoteImageProcessor : processImage() : exception : "
        + e.getMessage());
    }

    // Reached after a non-200 status or any exception, including JSON or encoding failures, so
    // callers see one error object for all of them.
    throw EVAVisionComponent.EVAVisonComponentException.OCR.TEXT_DETECT_ERROR;
  }

  private JSONObject createImageRequest(String base64ImageData, String detectionType) throws Exception {

    JSONObject retObj = new JSONObject();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	create image request
    //

    JSONObject image = new JSONObject();
    // putOpt leaves "content" out when the image data is null.
    image.putOpt("content", base64ImageData);

    JSONArray features = new JSONArray();
    JSONObject feature = new JSONObject();
    feature.putOpt("type", detectionType);
    features.put(feature);

    retObj.putOpt("features", features);
    retObj.putOpt("image", image);

    mLogger_.debug("EVARemoteImageProcessor : createImageRequest() : request=" + retObj);

    return retObj;
  }
}
