/*
 * Renders the error page for failed requests. Spring Boot forwards unhandled errors to /error,
 * where an optional numeric code parameter picks a short message. Exceptions thrown by this
 * controller's own handlers go to the error view with code 500 and the exception message. Both
 * paths put code, msg and url into the model.
 */
package com.velrinix.controller;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CustomErrorController implements ErrorController {
    
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * getErrorPath returns this path, which tells Spring Boot where to forward unhandled errors.
     */
    private static final String PATH = "/error";
    private boolean debug = false;

    @RequestMapping(value = PATH)
    public String error(@RequestParam(value = "code", required = false) String code, Model model, HttpServletRequest request, Exception exception) {
        String page = "error";
        // The container's forward carries the error; the exception argument is an empty one
        // that Spring builds, not the error.
        logger.error("Request: " + request.getRequestURL() + " error: " + request.getAttribute(RequestDispatcher.ERROR_EXCEPTION));
        String default_code = "500";
        String err_msg = "";
        
        // A missing or empty code falls back to 500. A code with no listed message, such as 404,
        // keeps its value and gets the generic Error text.
        if(null == code || "".equals(code)){
        	code = default_code;
        	err_msg = "Error";
        }else{
        	if(code.equals("400")){
        		err_msg = "Bad Request";
        	}else if(code.equals("401")){
        		err_msg = "Access Denied";
        	}else if(code.equals("600")){
    		    err_msg = "Invalid Session";
        	}else if(code.equals("700")){
        		err_msg = "Login failure";
        	}else{
        		err_msg = "Error";
        	}
        }
        
        model.addAttribute("code", code);
        model.addAttribute("msg", err_msg);
        model.addAttribute("url", request.getRequestURL());
        return page + ".twoAuth_tiles";
    }
    
    /**
     * Because it is declared in this controller, it catches exceptions only from this class's
     * handler methods, not from the other controllers.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleError(HttpServletRequest req, Exception exception) {
        logger.error("Request: " + req.getRequestURL() + " raised " + exception);

        ModelAndView mav = new ModelAndView();
        mav.addObject("code", "500");
        mav.addObject("msg", exception.getMessage());
        mav.addObject("url", req.getRequestURL());
        // Uses the plain error view name, not the tiles-suffixed name that the /error mapping
        // returns.
        mav.setViewName("error");
        return mav;
    }
    
    @Override
    public String getErrorPath() {
        return PATH;
    }
}
